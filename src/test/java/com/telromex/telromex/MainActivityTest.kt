/*
 * Launches MainActivity under Robolectric with different locale qualifiers and intents. It checks
 * which URL the web view loads first, the headers and user agent, the notification permission
 * request, the Firebase start, and the SSL error dialog. Host.createProviders runs before each
 * test. start drives the activity through setup(), so create, start and resume have all run before
 * any assert.
 */
package com.telromex.telromex

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.webkit.SslErrorHandler
import com.google.firebase.FirebaseApp
import com.telromex.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun host() = Host.createProviders()

    /**
     * With no argument, the activity is started by the launcher intent.
     */
    private fun start(intent: Intent = Host.launcherIntent(context)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun loaded(activity: MainActivity) = shadowOf(activity.binding.webView).lastLoadedUrl

    @Test
    @Config(qualifiers = "es")
    fun startLoadsHomeInDeviceLanguageWithAppHeaders() {
        val activity = start()
        // Under "es" the home page is /es/. The headers must match those HeadersInterceptor adds
        // to API calls, with the SDK value taken from the level the test runs at.
        assertEquals("https://www.shop.example/es/", loaded(activity))
        val headers = shadowOf(activity.binding.webView).lastAdditionalHttpHeaders
        assertEquals("YOUR_APP_SIGNATURE", headers["x-chrono-app"])
        assertEquals("Android", headers["x-os"])
        assertEquals("7.15", headers["x-app-version"])
        assertEquals("35", headers["x-android-sdk"])
        assertTrue(activity.binding.webView.settings.userAgentString.endsWith("v7.15 Mobile Portrait)"))
    }

    @Test
    @Config(qualifiers = "de")
    fun languageIsFrenchForOtherLocalesAndTheSavedOneOnceSaved() {
        // Under "de" the home page falls back to /fr/. commit(), not apply(), writes "en" before
        // the second start, and the saved language must then win over the device locale.
        assertEquals("https://www.shop.example/fr/", loaded(start()))
        context.getSharedPreferences("telromex", Context.MODE_PRIVATE).edit()
            .putString("DEFAULT_LANGUAGE", "en").commit()
        assertEquals("https://www.shop.example/en/", loaded(start()))
    }

    @Test
    @Config(qualifiers = "en")
    fun viewLinkAndNotificationLinkOpenInTheAppLanguage() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/fr/product/12"))
        // The app language replaces the link's language segment: /fr/product/12 becomes
        // /en/product/12. A link without a segment gets one inserted: /promo becomes /en/promo.
        assertEquals("https://www.shop.example/en/product/12", loaded(start(view)))
        view.data = Uri.parse("https://www.shop.example/promo")
        assertEquals("https://www.shop.example/en/promo", loaded(start(view)))

        // The notification's urlpush link names /es/, but the activity started from the tapped
        // intent must load it as /en/.
        GPSReceiver().createNotification(context, "Promo", "https://www.shop.example/es/promo")
        val tapped = shadowOf(shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
            .allNotifications.single().contentIntent).savedIntent
        assertEquals("https://www.shop.example/en/promo", loaded(start(tapped)))
    }

    @Test
    fun asksNotificationsPermissionAndStartsFirebase() {
        val activity = start()
        val asked = shadowOf(activity).lastRequestedPermission
        // Exactly one permission is requested at start.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
        assertTrue(FirebaseApp.getApps(context).isNotEmpty())
    }

    @Test
    fun sslErrorDialogOffersToGoOnOrToStop() {
        val activity = start()
        val client = shadowOf(activity.binding.webView).webViewClient
        val answers = mutableListOf<String>()
        // The handler records each answer in order, so the test can check which button led to
        // proceed or cancel.
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers += "proceed" }
            override fun cancel() { answers += "cancel" }
        }
        // The null is cast so that the SslError constructor taking an SslCertificate is chosen.
        val error = SslError(SslError.SSL_EXPIRED, null as SslCertificate?, "https://www.shop.example/")
        client.onReceivedSslError(activity.binding.webView, handler, error)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.startsWith("Le certificat est expiré."))
        assertEquals("Continuer", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("Annuler", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // The click is only handled once the looper is idled, and it must call proceed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("proceed"), answers)

        // A second error gives a new dialog. Its negative button must call cancel, after the
        // earlier proceed.
        client.onReceivedSslError(activity.binding.webView, handler, error)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("proceed", "cancel"), answers)
    }
}
