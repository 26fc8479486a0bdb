package com.telromex.telromex

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.telromex.host.Host
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun host() = Host.createProviders()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java, Host.launcherIntent(context)).setup().get()

    @Test
    @Config(qualifiers = "es")
    fun startLoadsHomeInDeviceLanguageWithAppHeaders() {
        val web = shadowOf(start().binding.webView)
        assertEquals("https://www.shop.example/es/", web.lastLoadedUrl)
        assertEquals("Android", web.lastAdditionalHttpHeaders["x-os"])
        assertEquals("7.15", web.lastAdditionalHttpHeaders["x-app-version"])
    }
}
