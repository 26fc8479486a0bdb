/*
 * Tests GPSReceiver under Robolectric, along with C2DMMessageReceiver and the preferences screen.
 * Before each test a place list is served as semicolon-separated records joined by "<br>".
 * bootAndFixAt sends the boot broadcast and then feeds one location fix. The tests check the
 * notifications shown, the keys saved in the "geoloc" preferences, the alarm booked for the next
 * run, and whether a location listener is left registered. They also vary the location permission
 * and the network type.
 */
package com.telromex.telromex

import android.app.Notification
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.TextView
import com.telromex.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class GPSReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun serveList() {
        // Every open window runs from an hour ago to a day ahead. "ferme" differs from "paris"
        // only by the 0 in its fifth field, and "passe" only by a window that ended a day ago.
        // "lyon" lies hundreds of kilometres from Paris, far beyond its 500. So a fix in Paris
        // must show exactly one notification.
        val open = "${listDate(-1)};${listDate(24)}"
        serve("www.geoalert.example/geoloc/getLocation.php", listOf(
            "paris;48.8566;2.3522;500;1;0;fr/paris;Magasin de Paris;$open",
            "lyon;45.7640;4.8357;500;1;0;fr/lyon;Magasin de Lyon;$open",
            "ferme;48.8566;2.3522;500;0;0;fr/ferme;Magasin ferme;$open",
            "passe;48.8566;2.3522;500;1;0;fr/passe;Offre passee;${listDate(-48)};${listDate(-24)}").joinToString("<br>"))
    }

    /**
     * The looper is idled after the boot broadcast so that the receiver's listener is registered
     * before the fix is simulated. It is idled again after the fix so that the fix reaches the
     * listener.
     */
    private fun bootAndFixAt(latitude: Double, longitude: Double) {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, GPSReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fixNotifiesActiveRecordsWithinTheirRadiusOnly() {
        Host.enableLocation(app)
        Host.joinWifi(app)
        // This fix is about 50 m from the Paris record: 0.0004° of latitude is about 44 m and
        // 0.0003° of longitude is about 22 m, which is inside the 500 and under the 100 checked
        // below.
        bootAndFixAt(48.8570, 2.3525)
        val shown = notifications(app).single()
        assertEquals("Geoalert", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Magasin de Paris", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("http://mobi.geoalert.example/fr/paris", shadowOf(shown.contentIntent).savedIntent.getStringExtra("urlpush"))
        val prefs = app.getSharedPreferences("geoloc", 0)
        // Only the notified record gets a "-position" key and a "-date" key; "startgps" is the
        // only other key expected.
        assertEquals(setOf("paris-position", "paris-date", "startgps"), prefs.all.keys)
        assertTrue(prefs.getString("paris-position", "")!!.toDouble() < 100)
        // Whatever the outcome, the next run is expected 10 minutes ahead.
        assertEquals(mapOf("GPSReceiver" to 10L), alarms(app))
    }

    @Test
    fun withoutPermissionOrOfflineOnlyTheNextRunIsBooked() {
        Host.joinWifi(app)
        bootAndFixAt(48.8570, 2.3525)
        // Host.enableLocation has not been called yet, so no listener may be registered.
        assertTrue(locations.getLocationUpdateListeners().isEmpty())

        Host.enableLocation(app)
        // The permission is now granted, but the connectivity manager reports no active network.
        // The run must still register nothing, show nothing and book only the 10-minute alarm.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        bootAndFixAt(48.8570, 2.3525)
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
        assertTrue(notifications(app).isEmpty())
        assertEquals(mapOf("GPSReceiver" to 10L), alarms(app))
    }

    @Test
    fun aMissingListOrNoFixLeavesNothingRunning() {
        Host.enableLocation(app)
        Host.joinWifi(app)
        File(Host.serve(), "www.geoalert.example/geoloc/getLocation.php").delete()
        // With the list file deleted, onReceive runs on a daemon thread. If it hangs, the 30 s
        // join fails the test instead of blocking the suite.
        val receiver = thread(isDaemon = true) { GPSReceiver().onReceive(app, Intent(app, GPSReceiver::class.java)) }
        receiver.join(30_000)
        assertFalse(receiver.isAlive)
        assertTrue(locations.getLocationUpdateListeners().isEmpty())

        serveList()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, GPSReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(locations.getLocationUpdateListeners().isEmpty())
        // Once the list is served again, boot registers a listener but no fix arrives. Ten minutes
        // of looper time must then remove the listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun mobileDataFetchesTheListOnFastNetworksOnly() {
        Host.enableLocation(app)
        // On EDGE the list is not fetched and nothing is shown. The same fix on NR must show one
        // notification.
        Host.joinMobile(app, TelephonyManager.NETWORK_TYPE_EDGE)
        bootAndFixAt(48.8570, 2.3525)
        assertTrue(notifications(app).isEmpty())
        Host.joinMobile(app, TelephonyManager.NETWORK_TYPE_NR)
        bootAndFixAt(48.8570, 2.3525)
        assertEquals(1, notifications(app).size)
    }

    @Test
    fun c2dmMessageNotifiesItsTextAndLink() {
        // The "text" extra becomes the notification text, and the "url" extra becomes the
        // "urlpush" extra of an intent that opens MainActivity.
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("text", "Nouveau message").putExtra("url", "https://www.shop.example/fr/promo"))
        shadowOf(Looper.getMainLooper()).idle()
        val shown = notifications(app).single()
        assertEquals("Geoalert", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Nouveau message", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("https://www.shop.example/fr/promo", open.getStringExtra("urlpush"))

        app.getSystemService(android.app.NotificationManager::class.java)!!.cancelAll()
        // A REGISTRATION action shows nothing, even when it carries a text extra.
        C2DMMessageReceiver().onReceive(app, Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("text", "x"))
        assertTrue(notifications(app).isEmpty())
    }

    @Test
    fun prefsScreenShowsItsLayout() {
        val prefs = Robolectric.buildActivity(PrefsActivity::class.java).setup().get()
        val root = prefs.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup
        // The first child of the layout's root must be the title TextView.
        assertEquals("Préférences", (root.getChildAt(0) as TextView).text)
    }
}
