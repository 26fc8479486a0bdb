/*
 * Tests PushReceiver, and ReveilReceiver at boot, under Robolectric. It also defines top-level
 * helpers that the other test files share: listDate, serve, alarms and notifications. Before each
 * test a four-record push list and a picture are served, and customer "42" is saved in the "conf"
 * preferences. Each test runs the receiver directly, or through boot. Which records were notified
 * is read back from "PUSH" log lines that start with "data = ". The tests also check posted
 * notifications, "geoloc" keys and booked alarms.
 */
package com.telromex.telromex

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import com.telromex.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import kotlin.concurrent.thread

/** A date of the lists' yyyyMMddHHmm form, hours from now. */
fun listDate(hours: Int): String =
    SimpleDateFormat("yyyyMMddHHmm").format(Date(System.currentTimeMillis() + hours * 3600_000L))

/** Writes a file that the stand-in server answers for http(s)://<path>. */
fun serve(path: String, text: String) = File(Host.serve(), path).apply { parentFile!!.mkdirs() }.writeText(text)

/** The booked alarms: receiver name to minutes from now. */
fun alarms(app: Application): Map<String, Long> =
    shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.associate {
        // The key is the alarm operation's receiver class name with its leading dot removed.
        // Rounding absorbs the milliseconds spent before this read, so an alarm at 14.999 minutes
        // still reads as 15.
        shadowOf(it.operation).savedIntent.component!!.shortClassName.removePrefix(".") to
            Math.round((it.triggerAtTime - System.currentTimeMillis()) / 60_000.0)
    }

/**
 * These are the notifications posted and not yet cancelled. cancelAll empties this list between
 * runs.
 */
fun notifications(app: Application): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

@RunWith(RobolectricTestRunner::class)
class PushReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun serveList() {
        // "soldes" (customer field 0) and "vip" (42, matching the saved customers) are both open
        // now. "noel" only opens in two hours, and "autre" names customer 7. So exactly soldes and
        // vip must be notified.
        serve("mobi.push-host.example/geoloc/getPush.php", listOf(
            "soldes;fr/soldes;Les soldes;${listDate(-1)};${listDate(24)};0;0;0",
            "vip;fr/vip;Offre VIP;${listDate(-1)};${listDate(24)};42;0;0",
            "noel;fr/noel;Noel;${listDate(2)};${listDate(24)};0;0;0",
            "autre;fr/autre;Autre client;${listDate(-1)};${listDate(24)};7;0;0").joinToString("<br>"))
        // The path is relative to the module directory where the tests run. The test expects this
        // served image to end up as the notification's big picture.
        File("src/main/res/drawable/logo.png").copyTo(File(Host.serve(), "mobi.push-host.example/style/mobile/push.png"), true)
        app.getSharedPreferences("conf", 0).edit().putString("customers", "42").commit()
    }

    private fun run() = PushReceiver().onReceive(app, Intent(app, PushReceiver::class.java))

    /**
     * Each notified record logs one message of the form "data = <text>\nurlpush = <link>".
     */
    private fun notified() = ShadowLog.getLogsForTag("PUSH").map { it.msg }.filter { it.startsWith("data = ") }

    @Test
    fun dueRecordsAreNotifiedOnceAndTheNextRunIsBooked() {
        Host.joinWifi(app)
        run()
        val link = "https://mobi.push-host.example/fr/"
        // Both due records are logged in list order, but only one notification stays posted: the
        // later one, "Offre VIP".
        assertEquals(listOf("data = Les soldes\nurlpush = ${link}soldes", "data = Offre VIP\nurlpush = ${link}vip"), notified())
        val shown = notifications(app).single()
        assertEquals("Offre VIP", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(shown.extras.containsKey(Notification.EXTRA_PICTURE))
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(link + "vip", open.getStringExtra("urlpush"))
        val prefs = app.getSharedPreferences("geoloc", 0)
        // A "-date" key is saved for each notified record. The second run, with these keys still
        // saved, must notify nothing and post nothing.
        assertEquals(setOf("soldes-date", "vip-date", "startpush"), prefs.all.keys)
        // The next run is booked 15 minutes ahead.
        assertEquals(mapOf("PushReceiver" to 15L), alarms(app))

        ShadowLog.clear()
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        run()
        assertEquals(emptyList<String>(), notified())
        assertTrue(notifications(app).isEmpty())
    }

    @Test
    fun offlineOnlyBooksTheNextRun() {
        // No network has been joined, so nothing is fetched, yet the 15-minute alarm is still
        // booked.
        run()
        assertEquals(emptyList<String>(), notified())
        assertEquals(mapOf("PushReceiver" to 15L), alarms(app))
    }

    @Test
    fun aMissingOrEmptyListEndsTheRunWithNothingShown() {
        Host.joinWifi(app)
        // A null value deletes the list file and "" serves an empty one. Each run goes on a daemon
        // thread, so a hang fails at the 30 s join.
        for (list in listOf(null, "")) {
            val file = File(Host.serve(), "mobi.push-host.example/geoloc/getPush.php")
            if (list == null) file.delete() else file.writeText(list)
            val receiver = thread(isDaemon = true) { run() }
            receiver.join(30_000)
            assertFalse(receiver.isAlive)
        }
        assertEquals(emptyList<String>(), notified())
    }

    @Test
    fun mobileDataOfEachGenerationFetchesTheList() {
        // On NR mobile data the list is fetched, and both due records are notified.
        Host.joinMobile(app, TelephonyManager.NETWORK_TYPE_NR)
        run()
        assertEquals(2, notified().size)
    }

    @Test
    fun reveilAtBootBooksItsHourAndRunsPushAfterFiveSeconds() {
        Host.joinWifi(app)
        var delivered = false
        // The final receiver of an ordered broadcast only runs after every other receiver has
        // finished. So delivered shows when the boot receivers are done.
        app.sendOrderedBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED), null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { delivered = true }
        }, null, 0, null, null)
        // At 4.9 s nothing is booked and the broadcast is still pending. At exactly 5 s
        // ReveilReceiver has booked its alarm 60 minutes ahead, and PushReceiver has run: it
        // booked its 15-minute alarm and notified two records.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertEquals(null, alarms(app)["ReveilReceiver"])
        assertFalse(delivered)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(60L, alarms(app)["ReveilReceiver"])
        assertTrue(delivered)
        assertEquals(15L, alarms(app)["PushReceiver"])
        assertEquals(2, notified().size)
    }
}
