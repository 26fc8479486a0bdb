/*
 * Checks that the link list served at the shop's /api/app/links is appended to the activity's
 * linksInternal, after the entry it already holds, and that this request carries the app headers.
 * Each test first writes or deletes the served list file. startAndLoadLinks then launches the
 * activity and polls in two phases: first until the request is seen, then until the main looper
 * has delivered the result. A missing list must leave linksInternal with only its starting entry.
 */
package com.telromex.telromex

import android.os.Looper
import com.telromex.host.Host
import com.telromex.host.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApiLinksTest {
    private val list = File(Host.serve(), "www.shop.example/api/app/links")

    /** Starts the app and waits until the shop API has answered its links request. */
    private fun startAndLoadLinks(): MainActivity {
        // The headers object seen before launch is kept so that the identity check (!==) below can
        // tell a new request from one left by an earlier test.
        val before = StandInServer.lastRequestHeaders("www.shop.example", "/api/app/links")
        Host.createProviders()
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java, Host.launcherIntent(app)).setup().get()
        // The request runs off the main thread, so this waits up to 100 × 100 ms = 10 s for it to
        // reach the server.
        for (i in 0 until 100) {
            Thread.sleep(100)
            if (StandInServer.lastRequestHeaders("www.shop.example", "/api/app/links") !== before) break
        }
        // addAll runs on Dispatchers.Main, so the looper is idled for up to 3 s more. A size above
        // 1 means the served links have arrived; with the list missing, all 30 rounds run.
        for (i in 0 until 30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.linksInternal.size > 1) break
        }
        return activity
    }

    @Test
    @Suppress("DEPRECATION")
    fun servedLinksOpenInsideTheApp() {
        list.parentFile!!.mkdirs()
        list.writeText("[\"https://blog.shop.example/\"]")
        val activity = startAndLoadLinks()
        assertEquals(listOf("https://www.shop.example", "https://blog.shop.example/"), activity.linksInternal)
        val headers = StandInServer.lastRequestHeaders("www.shop.example", "/api/app/links")
        assertEquals("YOUR_APP_SIGNATURE", headers.getFirst("x-chrono-app"))
        assertEquals("7.15", headers.getFirst("x-app-version"))

        val web = shadowOf(activity.binding.webView)
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(activity.binding.webView, "https://blog.shop.example/post/1"))
        assertEquals("https://blog.shop.example/post/1", web.lastLoadedUrl)
    }

    @Test
    fun missingLinksListLeavesTheLinksAsTheyWere() {
        list.delete()
        assertEquals(listOf("https://www.shop.example"), startAndLoadLinks().linksInternal)
    }
}
