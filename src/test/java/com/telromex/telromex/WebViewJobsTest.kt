/*
 * Drives MainActivity's buttons, handlers, web view client and chrome client under the "en"
 * qualifier, so shop pages are expected under /en/. Before each test a fresh activity is built,
 * and the application's queue of started activities is cleared. That way nextStartedActivity only
 * reports what the test itself caused. Loaded URLs, back, forward and reload counts, and history
 * are read through the web view's shadow, which the tests also use to push history entries. settle
 * lets fades reach their end listeners.
 */
package com.telromex.telromex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import com.telromex.host.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class WebViewJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private val web get() = shadowOf(activity.binding.webView)
    private val client get() = web.webViewClient
    private val home = "https://www.shop.example/en/"

    @Before
    fun start() {
        Host.createProviders()
        activity = Robolectric.buildActivity(MainActivity::class.java, Host.launcherIntent(context)).setup().get()
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }

    /**
     * One second of looper time is expected to be enough for each fade animation to end and for
     * its listener to set visibility or alpha.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * This returns the last loaded URL, so a click that loads nothing would return the previous
     * page's URL.
     */
    private fun click(view: View): String? {
        view.performClick()
        return web.lastLoadedUrl
    }

    @Test
    fun barButtonsLoadTheirPages() {
        val b = activity.binding
        // Buttons are grouped by their shared target. For example, iHome, bHome and btnHome must
        // each load the home page.
        for (button in listOf(b.iHome, b.bHome, b.btnHome)) assertEquals(home, click(button))
        for (button in listOf(b.iCats, b.bCats)) assertEquals(home + "categories", click(button))
        for (button in listOf(b.iManu, b.bManu)) assertEquals(home + "brands", click(button))
        for (button in listOf(b.iInfos, b.bInfos)) assertEquals(home + "login", click(button))
        assertEquals(home + "order", click(b.btnCart))

        // With three history entries pushed, the first btnMenu click loads the infos page. The
        // second click goes back instead, and btnBack goes back too.
        for (page in listOf("", "order", "brands")) web.pushEntryToHistory(home + page)
        assertEquals(home + "infos", click(b.btnMenu))
        b.btnMenu.performClick()
        assertEquals(1, web.goBackInvocations)
        b.btnBack.performClick()
        assertEquals(2, web.goBackInvocations)
    }

    @Test
    fun searchFieldSubmitsAndTheBackKeyClosesItFirst() {
        val search = activity.binding.searchView
        activity.binding.btnSearch.performClick()
        assertEquals(View.VISIBLE, search.visibility)
        // Passing true submits the query, so "montre" loads search/montre. settle then lets the
        // fade-out listener hide the field.
        search.setQuery("montre", true)
        assertEquals(home + "search/montre", web.lastLoadedUrl)
        settle()
        assertEquals(View.GONE, search.visibility)

        web.pushEntryToHistory(home)
        web.pushEntryToHistory(home + "order")
        activity.binding.btnSearch.performClick()
        // With the field open, the first back key only closes it and calls no goBack. The second
        // back key goes back one page. Both calls report the key as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        settle()
        assertEquals(View.GONE, search.visibility)
        assertEquals(0, web.goBackInvocations)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, web.goBackInvocations)
    }

    @Test
    fun otherHandlersLoadTheirPages() {
        val v = activity.binding.webView
        val ios = "https://ios.shop.example/"
        // Each handler reference is mapped to the page it must load: some under home, others on
        // the ios host.
        val pages = mapOf<(View) -> Unit, String>(
            activity::goAccount to home + "login", activity::goPassword to ios + "account_password.php",
            activity::goAddress to ios + "address_book.php", activity::goOrders to ios + "account_history.php",
            activity::goSAV to home + "sav/", activity::goNoti to ios + "account_notifications.php",
            activity::goCadox to ios + "cheques-cadeaux-p-15369.html",
            activity::goVIP to ios + "carte-privilege-shop-valable-p-25165.html",
            activity::goNews to ios + "account_newsletters.php")
        for ((handler, url) in pages) {
            handler(v)
            assertEquals(url, web.lastLoadedUrl)
        }
        // goPhoto takes no view argument, unlike the handlers above.
        activity.goPhoto()
        assertEquals(ios + "upload.php", web.lastLoadedUrl)
        web.pushEntryToHistory(home)
        web.pushEntryToHistory(home + "order")
        // After back, forward must be counted once and refresh must reload once. goStop has no
        // asserted effect.
        activity.binding.btnBack.performClick()
        activity.goForward(v)
        activity.goStop(v)
        activity.goRefresh(v)
        assertEquals(1, web.goForwardInvocations)
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    @Suppress("DEPRECATION")
    fun linksRouteInsideOrToAChooser() {
        val view = activity.binding.webView
        // A link on the shop host is loaded in the web view itself, with the app headers, and
        // reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(view, home + "product/3"))
        assertEquals(home + "product/3", web.lastLoadedUrl)
        assertEquals("Android", web.lastAdditionalHttpHeaders["x-os"])

        // A link to another host starts a chooser whose EXTRA_INTENT is an ACTION_VIEW of that
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/page"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, target.action)
        assertEquals("https://elsewhere.example/page", target.dataString)

        assertTrue(client.shouldOverrideUrlLoading(view, "shop://cart/12"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A link in another language saves "es" as DEFAULT_LANGUAGE. When that page finishes, the
        // /es/ home is loaded and the history is cleared.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.shop.example/es/infos"))
        assertEquals("es", context.getSharedPreferences("telromex", Context.MODE_PRIVATE).getString("DEFAULT_LANGUAGE", ""))
        client.onPageFinished(view, "https://www.shop.example/es/infos")
        assertEquals("https://www.shop.example/es/", web.lastLoadedUrl)
        assertTrue(web.wasClearHistoryCalled())
    }

    @Test
    fun pageFeedbackFollowsThePage() {
        val view = activity.binding.webView
        val b = activity.binding
        // A shop page that starts shows the mask, and the mask reaches full alpha after settle.
        // Progress goes to spinnerBar. When the page finishes, the mask is gone, and btnBack is
        // hidden because there is no history to go back to.
        client.onPageStarted(view, home, null)
        assertEquals(View.VISIBLE, b.maskView.visibility)
        settle()
        assertEquals(1F, b.maskView.alpha)
        shadowOf(view).webChromeClient.onProgressChanged(view, 40)
        assertEquals(40, b.spinnerBar.progress)
        client.onPageFinished(view, home)
        settle()
        assertEquals(View.GONE, b.maskView.visibility)
        assertEquals(View.GONE, b.btnBack.visibility)

        // A page on another host shows progressBar. Error code -2 (host lookup) shows
        // noNetworkView.
        client.onPageStarted(view, "https://elsewhere.example/", null)
        assertEquals(View.VISIBLE, b.progressBar.visibility)
        @Suppress("DEPRECATION")
        client.onReceivedError(view, -2, "host lookup", "https://elsewhere.example/")
        assertEquals(View.VISIBLE, b.noNetworkView.visibility)
        web.pushEntryToHistory(home)
        web.pushEntryToHistory(home + "order")
        // With two history entries, a finished page hides both the error view and progressBar, and
        // shows btnBack.
        client.onPageFinished(view, home + "order")
        assertEquals(View.GONE, b.noNetworkView.visibility)
        assertEquals(View.GONE, b.progressBar.visibility)
        assertEquals(View.VISIBLE, b.btnBack.visibility)
    }

    /**
     * Each "; "-separated cookie is set on the shop domain before the trigger runs. Polling then
     * idles the main looper every 100 ms for up to 4 s. It may only stop early after round 15
     * (about 1.6 s), and only if the badge differs from the text read right after the trigger.
     */
    private fun badgeAfter(cookies: String, trigger: () -> Unit): String {
        for (cookie in cookies.split("; ")) CookieManager.getInstance().setCookie("https://www.shop.example", cookie)
        trigger()
        val before = activity.binding.itemsCount.text.toString()
        for (i in 0 until 40) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            if (i > 15 && activity.binding.itemsCount.text != before) break
        }
        return activity.binding.itemsCount.text.toString()
    }

    @Test
    fun cartBadgeShowsTheCookiesCount() {
        val view = activity.binding.webView
        // cc_counter_item gives the count; cc_gid and cc_firstname are set alongside it.
        assertEquals("2", badgeAfter("cc_counter_item=2; cc_gid=7; cc_firstname=Ana") { client.onPageFinished(view, home) })
        // The page's "Android" JavaScript interface must also refresh the badge after
        // addProductCart.
        val android = web.getJavascriptInterface("Android") as MainActivity.WebAppInterface
        assertEquals("5", badgeAfter("cc_counter_item=5") { android.addProductCart(5) })
        // Intercepting a cart/check-is-outsize request is a third trigger for reading the cart
        // cookies.
        val check = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://www.shop.example/api/fr/cart/check-is-outsize")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertEquals("9", badgeAfter("cc_counter_item=9") { client.shouldInterceptRequest(view, check) })
        // a gid that is not a number keeps the count parsed before it
        assertEquals("9", badgeAfter("cc_gid=abc") { client.onPageFinished(view, home) })
    }

    @Test
    fun fileInputGetsThePickedFileOrNothing() {
        val view = activity.binding.webView
        val received = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received += it }
        // Handling the file input returns true and starts a chooser for result with the request
        // code the activity uses.
        assertTrue(shadowOf(view).webChromeClient.onShowFileChooser(view, callback, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(51426, chooser.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val picked = Uri.parse("content://media/photo/1")
        // A RESULT_OK whose data is a single URI must reach the callback as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), received.single())

        // A cancelled second chooser must deliver null. The callback may run only once for each
        // chooser, so no third value may arrive.
        shadowOf(view).webChromeClient.onShowFileChooser(view, callback, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(received[1])
        assertFalse(received.size > 2)
    }
}
