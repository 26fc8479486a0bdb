/*
 * Hosts the shop web site in a full-screen web view and surrounds it with native navigation,
 * search, menu and cart-badge controls. onCreate picks the two-letter language, fills the custom
 * headers and installs the web view clients. It then loads the home page, followed by any
 * deep-link or push URL rewritten to that language. Link taps pass through onUrlLoading, which
 * keeps internal links in the view, sends others to an app chooser and records language switches.
 * Page start and finish callbacks drive the mask fade, the navigation opacity and the back button,
 * and a debounced coroutine reads cart cookies to refresh the badge.
 */
package com.telromex.telromex

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.SearchView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.telromex.telromex.databinding.ActivityMainBinding
import com.google.firebase.messaging.FirebaseMessaging
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory

import im.delight.android.webview.AdvancedWebView

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Besides being the screen, it is the AdvancedWebView.Listener registered in webViewSetting, so
 * the library's page start, finish and error callbacks near the end of the class land here, next
 * to the WebViewClient callbacks defined inline.
 */
class MainActivity : AppCompatActivity(), AdvancedWebView.Listener {

    companion object {
        /** 1 on a tablet: PushReceiver then shows the tablet image of a push. */
        @JvmField var tab: Int = 0
    }

    private val TAG = "MainActivity"
    /**
     * Key under which the chosen language is stored in the "telromex" preferences; written when a
     * link to a language's /infos page is followed, and read once in languageSetting.
     */
    private val DEFAULT_LANGUAGE = "DEFAULT_LANGUAGE"

    /**
     * Assigned in onCreate before any other setup step; every method touching a view relies on it,
     * so none of them may run earlier.
     */
    lateinit var binding : ActivityMainBinding

    /**
     * Loaded once in animationSettings; the menu and search toggles start shake or shakeSearch
     * when opening and the matching reverse animation when closing.
     */
    private var shake: Animation? = null
    private var shakeReverse: Animation? = null
    private var shakeSearch: Animation? = null
    private var shakeSearchReverse: Animation? = null
    /**
     * True while the menu page (/infos) opened by clickMenu is showing; clickMenu, goSearch and
     * hideMenuAndSearch reset it and swap the button image back.
     */
    private var stateMenu : Boolean = false
    /**
     * Chooses between the tablet and mobile user-agent strings; it is read only once in
     * webViewSetting, so changing it afterwards does not alter the agent already set.
     */
    private var isTab : Boolean = false

    /**
     * Pending history wipe: set after a language switch, consumed step by step in the inline
     * onPageFinished, and null when nothing is pending.
     */
    private var clearHistory: ClearHistory? = null
    /**
     * Extra request headers filled in webViewSetting and passed to every loadUrl call in this
     * class, so pages opened from native buttons and from intercepted http(s) links carry them.
     */
    private val customHeaders : MutableMap<String, String> = mutableMapOf()
    /**
     * Latest cart-refresh coroutine; getCartItemNumbers cancels it before starting a new one.
     */
    private var sessionJob: Job? = null

    private var language : String = "fr" // default language

    val linksInternal : MutableList<String> = mutableListOf(
        "https://www.shop.example"
    )

    /**
     * Order matters: languageSetting must run before webViewSetting, which fills customHeaders and
     * loads the home page in that language. Both must come before the deep-link load, so that the
     * link is translated and sent with the headers. A deep link or push URL then replaces the home
     * page already requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate; the launcher it uses is registered in a field initializer,
        // which has already run by this point.
        askNotificationPermission()

        // Requests the messaging token; the completion listener is empty, so the result is not
        // used here.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { }
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)

        setContentView(binding.root)

        shadowSettings()

        animationSettings()

        languageSetting()

        searchViewSettings()

        webViewSetting()

        val extras = intent.extras
        var url = ""

        val data = intent.data

        // A VIEW intent with data wins over push extras. Otherwise "redirection" takes precedence
        // over "urlpush", with an empty string when neither key holds a value.
        if (Intent.ACTION_VIEW == intent.action && data != null) {
            // Handle the deep link data
            url = translateUriIfNecessary(data).toString()
        } else if (extras != null && (extras.containsKey("redirection") || extras.containsKey("urlpush"))) {
            // An empty string parses to a URI with no path segments, which translateUriIfNecessary
            // returns unchanged, so url stays "" and nothing extra is loaded.
            val uri = Uri.parse(extras.getString("redirection", extras.getString("urlpush", "")))
            url = translateUriIfNecessary(uri).toString()
        }

        // An empty url means there is no deep link, leaving the home page already loaded by
        // webViewSetting.
        if (url.length > 0) {
            binding.webView.loadUrl(url, customHeaders)
        }

        // Starts the request on an IO coroutine; onCreate returns without waiting for it.
        getExternalLink() // get external link from API

    }

    /**
     * Forces the first path segment to the current language. A two-letter first segment is treated
     * as a language and replaced; a segment of any other length gets the language prefixed. With
     * language "fr": /en/product/5 becomes /fr/product/5, /product/5 becomes /fr/product/5, and
     * /fr/product/5 is returned as is. A URI with no path segments is also returned as is.
     */
    private fun translateUriIfNecessary(uri: Uri): Uri {
        return if (uri.pathSegments.isNotEmpty() && uri.pathSegments[0] != language) {
            // replaceRange(0, 3) swaps out the leading slash and the two letters; replaceRange(0,
            // 0) inserts before the existing leading slash, so the old path keeps its own slash
            // after /fr.
            val newPath = uri.path?.replaceRange(
                0,
                if (uri.pathSegments[0].length == 2) 3 else 0,
                "/${language}"
            )
            uri.buildUpon().path(newPath).build()
        } else {
            uri
        }
    }

    /**
     * Raises the bars and the search view so they cast a shadow over the web view; skipped below
     * Lollipop, where View.elevation is unavailable.
     */
    private fun shadowSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binding.navigationBottom.elevation = 4F
            binding.navigationTop.elevation = 4F
            binding.searchView.elevation = 4F
        }
    }

    /**
     * Starts the search view and the mask fully transparent, so their first fade-in runs from 0 to
     * 1. fillAfter with fill enabled keeps each animation's final transform on the button after it
     * ends, so an opening shake stays in place until its reverse runs.
     */
    private fun animationSettings() {

        binding.searchView.alpha = 0F
        binding.maskView.alpha = 0F

        shake = AnimationUtils.loadAnimation(applicationContext, R.anim.shake)

        shake?.fillAfter = true
        shake?.setFillEnabled(true)

        shakeReverse = AnimationUtils.loadAnimation(applicationContext, R.anim.shakereverse)

        shakeReverse?.fillAfter = true
        shakeReverse?.setFillEnabled(true)


        shakeSearch = AnimationUtils.loadAnimation(applicationContext, R.anim.shakesearch)

        shakeSearch?.fillAfter = true
        shakeSearch?.setFillEnabled(true)

        shakeSearchReverse = AnimationUtils.loadAnimation(applicationContext, R.anim.shakesearchreverse)

        shakeSearchReverse?.fillAfter = true
        shakeSearchReverse?.setFillEnabled(true)

    }

    private fun searchViewSettings() {
        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }

            // Closes the search field and loads the shop search page with the query
            // percent-encoded as one path segment; e.g. "red shoes" with language "fr" gives
            // /fr/search/red%20shoes. The query is cleared before the load, but the URL is built
            // from the parameter, which is unaffected.
            override fun onQueryTextSubmit(query: String): Boolean {
                binding.btnSearch.startAnimation(shakeSearchReverse)
                binding.searchView.animate().alpha(0F).setDuration(500).setListener(
                    SearchFadeOutListener(this@MainActivity)
                )
                binding.searchView.clearFocus()
                binding.searchView.setQuery("", false)
                binding.webView.loadUrl("https://www.shop.example/$language/search/${Uri.encode(query)}", customHeaders)
                return false
            }
        })
    }

    /**
     * A stored choice wins; otherwise the device locale picks the language. Locale language "en"
     * or "us" gives "en", "es" gives "es", and anything else, e.g. "de", falls back to "fr". The
     * locale result is not stored, so it is recomputed on each start until onUrlLoading stores a
     * choice.
     */
    private fun languageSetting() {
        val language = this.readFromSharedPreferences(DEFAULT_LANGUAGE, "")
        if (language.isEmpty()) {
            this.language = when(Locale.getDefault().language) {
                "en" -> "en"
                "us" -> "en"
                "es" -> "es"
                else -> "fr"
            }
        } else {
            this.language = language
        }
    }

    /**
     * clearCache runs first, so each start fetches pages afresh. customHeaders must be filled
     * before the final loadUrl and every later one. The JavaScript bridge is exposed to pages
     * under the name Android.
     */
    private fun webViewSetting() {

        clearCache()

        customHeaders["x-chrono-app"] = "YOUR_APP_SIGNATURE"
        customHeaders["x-os"] = "Android"
        customHeaders["x-app-version"] = BuildConfig.VERSION_NAME
        customHeaders["x-android-sdk"] = Build.VERSION.SDK_INT.toString()

        binding.webView.setListener(this, this)
        binding.webView.setMixedContentAllowed(false)

        binding.webView.settings.setJavaScriptEnabled(true)
        binding.webView.settings.setDomStorageEnabled(true)
        binding.webView.settings.setDisplayZoomControls(false)
        // Page scripts call Android.addProductCart(n), which only triggers a cart refresh from
        // cookies.
        binding.webView.addJavascriptInterface(WebAppInterface(this), "Android")

        // The two agents differ only in the device and orientation words; both end with the
        // shop-app-android marker, the SDK level and the app version.
        if (isTab) {
            binding.webView.settings.userAgentString =
                "Mozilla/5.0 (Linux; " +
                        "Android " + Build.VERSION.CODENAME + "; " + Build.DEVICE + ") " +
                        "AppleWebKit(KHTML like Gecko)" +
                        " Chrome Tablette" +
                        " Safari (shop-app-android/" + Build.VERSION.SDK_INT +
                        " v" + BuildConfig.VERSION_NAME +
                        " Tablette Landscape)"
        } else {
            binding.webView.settings.userAgentString =
                "Mozilla/5.0 (Linux; " +
                        "Android " + Build.VERSION.CODENAME + "; " + Build.DEVICE + ") " +
                        "AppleWebKit(KHTML like Gecko)" +
                        " Chrome Mobile" +
                        " Safari (shop-app-android/" + Build.VERSION.SDK_INT +
                        " v" + BuildConfig.VERSION_NAME +
                        " Mobile Portrait)"
        }

        binding.webView.webViewClient = object: WebViewClient() {

            // Older callback used below API 24; the request-based overload below is used from 24
            // on. Both share onUrlLoading.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return onUrlLoading(view,url!!)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean  {
                return onUrlLoading(view,request?.getUrl().toString())
            }

            private fun onUrlLoading(view: WebView?, url: String): Boolean {
                val regex = Regex("https://www.shop.example/(.*)/infos")
                if (regex.matches(url)) {
                    extractLanguageValue(url)?.let {
                        language = it
                        writeToSharedPreferences(
                            DEFAULT_LANGUAGE,
                            language
                        )
                        clearHistory = ClearHistory(true, false)
                    }
                }
                if (linksInternal.none {
                    url.startsWith(it)
                } && url.indexOf("shop://") == -1) {
                    val share = Intent.createChooser(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)), null)
                    startActivity(share)
                    return true
                }

                if (url.indexOf("https://") != -1 || url.indexOf("http://") != -1) {
                    view?.loadUrl(url, customHeaders)
                    return true
                }

                if(url.indexOf("shop://cart/") != -1) {
                    url.split("/")
                    return true
                } else {
                    return url.indexOf("shop://") != -1
                }
            }

            // Runs after each page load. The mask fade-out and the navigation opacity reset undo
            // what onPageStarted and the navigation buttons did. While a history state is pending,
            // clearHistory() runs on every finish. A state with clearHistoryAfterLanguageChanged
            // set also loads the home page in the new language and moves to ClearHistory(false,
            // true). A state with clearHistoryAfterGoToHome set is dropped.
            override fun onPageFinished(view: WebView?, url: String?) {

                super.onPageFinished(view, url)

                opacityNavigationBottom()

                binding.progressBar.visibility = View.GONE

                binding.maskView.animate().alpha(0F).setDuration(500)
                    .setListener(PageFinishedFadeListener(this@MainActivity))

                clearHistory?.let {
                    binding.webView.clearHistory()
                    if (it.clearHistoryAfterLanguageChanged) {
                        binding.webView.loadUrl("https://www.shop.example/${language}/", customHeaders)
                        clearHistory = ClearHistory(false, true)
                    } else if (it.clearHistoryAfterGoToHome) {
                        clearHistory = null
                    }
                }

                // With no back history, the back button and its separator hide and any open menu
                // or search is closed, as happens right after a history wipe.
                if (view?.canGoBack() == true) {
                    binding.btnBack.visibility = View.VISIBLE
                    binding.sepBack.visibility = View.VISIBLE
                } else {
                    hideMenuAndSearch()
                    binding.btnBack.visibility = View.GONE
                    binding.sepBack.visibility = View.GONE
                }

            }

            // Both progress bars restart from 0. shop.example pages are covered by the fading mask
            // instead of the progress bar, while other hosts show the progress bar. A null URL is
            // treated like a shop page. The substring test also matches ios.shop.example.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                binding.progressBar.progress = 0
                binding.spinnerBar.progress = 0

                url?.let {
                    if(it.indexOf("shop.example") != -1) {
                        binding.progressBar.visibility = View.GONE
                        binding.maskView.visibility = View.VISIBLE
                        binding.maskView.animate().alpha(1F).setDuration(500)
                            .setListener(PageStartedFadeListener(this@MainActivity))
                    } else {
                        binding.progressBar.visibility = View.VISIBLE
                        binding.maskView.visibility = View.GONE
                    }
                } ?: run {
                    binding.progressBar.visibility = View.GONE
                    binding.maskView.visibility = View.VISIBLE
                    binding.maskView.animate().alpha(1F).setDuration(500)
                        .setListener(PageStartedFadeListener(this@MainActivity))
                }
            }

            // Shows a dialog for a certificate error; Continuer calls proceed and Annuler calls
            // cancel on the handler. The message is the cause text followed by the confirmation
            // question.
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                val builder = AlertDialog.Builder(this@MainActivity)

                var message = when (error?.primaryError) {
                    SslError.SSL_NOTYETVALID -> "Le certificat n'est pas encore valide."
                    SslError.SSL_EXPIRED -> "Le certificat est expiré."
                    SslError.SSL_IDMISMATCH -> "The certificate est incompatible avec de nom d'hôte."
                    SslError.SSL_UNTRUSTED -> "L'autorité de certification n'est pas " +
                            "digne de confiance."
                    else -> "SSL Certificate error."
                }
                message += " Êtes-vous sûre de vouloir continuer ?"

                builder.setTitle("SSL Certificate Error")
                builder.setMessage(message)
                builder.setPositiveButton("Continuer", DialogInterface.OnClickListener {
                        dialog, which -> handler?.proceed()
                })
                builder.setNegativeButton("Annuler", DialogInterface.OnClickListener {
                        dialog, which -> handler?.cancel()
                })

                val dialog = builder.create()
                dialog.show()

            }

            // Called off the main thread for every resource request. Only the exact cart-check URL
            // under /api/fr/ triggers a cart refresh; the request itself goes on unchanged,
            // because the super result is returned.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest?
            ): WebResourceResponse? {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val urlRequest = request?.url?.toString()
                    if (urlRequest == "https://www.shop.example/api/fr/cart/check-is-outsize") {
                        getCartItemNumbers()
                    }
                }

                return super.shouldInterceptRequest(view, request)
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            // Feeds load progress, 0 to 100, to spinnerBar; onPageStarted resets it to 0.
            override fun onProgressChanged(
                view: WebView?,
                newProgress: Int
            ) {
                super.onProgressChanged(view, newProgress)
                binding.spinnerBar.progress = newProgress
            }
        }

        // First load of the home page; a deep link handled in onCreate may replace it right after.
        binding.webView.loadUrl("https://www.shop.example/${language}/", customHeaders)
    }

    /**
     * Closes the menu state and the search field if open, without loading anything. The search
     * view is hidden only when its 500 ms fade ends, so it still reports VISIBLE during the fade.
     */
    private fun hideMenuAndSearch() {
        if (stateMenu) {
            stateMenu = false
            binding.btnMenu.startAnimation(shakeReverse)
            binding.btnMenu.setBackgroundResource(R.drawable.menu)
        }

        if (binding.searchView.visibility == View.VISIBLE) {
            binding.btnSearch.startAnimation(shakeSearchReverse)
            binding.searchView.clearFocus()
            binding.searchView.setQuery("", false)
            binding.searchView.animate().alpha(0F).setDuration(500)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        binding.searchView.visibility = View.GONE
                    }
                })
        }
    }

    /**
     * Only request code 51426 is forwarded to the web view; other results stop at super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when(requestCode) {
            51426 -> binding.webView.onActivityResult(
                requestCode,
                resultCode,
                intent
            )
        }
    }

    /**
     * Brings the five navigation items back to full opacity over 250 ms after every page finish,
     * undoing the 0.25 dim that goHome, goCats, goManu, goInfos and goBack apply when tapped. Each
     * end listener sets the final alpha explicitly.
     */
    fun opacityNavigationBottom() {
        binding.lHome.animate().alpha(1F)
            .setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding.lHome.alpha = 1F
                }
            })
        binding.lCats.animate().alpha(1F)
            .setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding.lCats.alpha = 1F
                }
            })
        binding.lManu.animate().alpha(1F)
            .setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding.lManu.alpha = 1F
                }
            })
        binding.lInfos.animate().alpha(1F)
            .setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding.lInfos.alpha = 1F
                }
            })
        binding.btnBack.animate().alpha(1F)
            .setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding.btnBack.alpha = 1F
                }
            })
    }

    /**
     * While search is open, a tap only closes it. Otherwise the button dims to 0.25 and stays dim
     * until the next page finish restores it through opacityNavigationBottom.
     */
    fun goBack(v: View) {
        if (binding.searchView.visibility == View.VISIBLE) {
            hideMenuAndSearch()
        } else {
            binding.btnBack.animate().alpha(0.25F)
                .setDuration(250).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        binding.btnBack.alpha = 0.25F
                    }
                })
            binding.webView.goBack()
        }
    }

    /**
     * Back closes the search field first, then walks the web history; when neither applies, the
     * default key handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (binding.searchView.visibility == View.VISIBLE) {
                hideMenuAndSearch()
                return true
            } else if(binding.webView.canGoBack()) {
                binding.webView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Toggles the menu page. Search is closed at once here, without its fade. Opening loads /infos
     * in the current language and sets stateMenu; closing goes back in history if possible, else
     * loads the home page. The button blinks to 0.25 and back in two 250 ms steps.
     */
    fun clickMenu(v: View) {

        if (binding.searchView.visibility == View.VISIBLE) {
            binding.btnSearch.startAnimation(shakeSearchReverse)
            binding.searchView.visibility = View.GONE
            binding.searchView.alpha = 0F
            binding.searchView.setIconified(true)
            binding.searchView.clearFocus()
            binding.searchView.setQuery("", false)
        }

        binding.btnMenu.animate().alpha(0.25F)
            .setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding.btnMenu.animate().alpha(1F).setDuration(250).setListener(null)
                }
            })

        if (stateMenu) {
            stateMenu = false
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
            } else {
                binding.webView.loadUrl("https://www.shop.example/$language/", customHeaders)
            }
            binding.btnMenu.startAnimation(shakeReverse)
            binding.btnMenu.setBackgroundResource(R.drawable.menu)

        } else {
            stateMenu = true
            binding.webView.loadUrl("https://www.shop.example/$language/infos", customHeaders)
            binding.btnMenu.startAnimation(shake)
            binding.btnMenu.setBackgroundResource(R.drawable.menu_extended)
        }
    }

    /**
     * Toggles the search field, first closing the menu state. Opening makes the field visible,
     * then fades it in over 500 ms; closing fades it out and hides it at the end. The first step
     * of the button blink uses the animator's default duration.
     */
    fun goSearch(v: View) {
        if (stateMenu) {
            stateMenu = false
            binding.btnMenu.startAnimation(shakeReverse)
            binding.btnMenu.setBackgroundResource(R.drawable.menu)
        }

        binding.btnSearch.animate().alpha(0.25F)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding.btnSearch.animate().alpha(1F).setDuration(250).setListener(null)
                }
            })

        if (binding.searchView.visibility == View.GONE) {
            binding.btnSearch.startAnimation(shakeSearch)
            binding.searchView.visibility = View.VISIBLE
            binding.searchView.animate().alpha(1F).setDuration(500)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        binding.searchView.alpha = 1F
                    }
                })
            binding.searchView.setIconified(false)
        } else {
            binding.btnSearch.startAnimation(shakeSearchReverse)
            binding.searchView.animate().alpha(0F).setDuration(500)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        binding.searchView.visibility = View.GONE
                    }
                })
            binding.searchView.setIconified(true)
            binding.searchView.clearFocus()
            binding.searchView.setQuery("", false)
        }
    }

    /**
     * Closes menu and search, blinks the cart button and loads the order page in the current
     * language.
     */
    fun goCart(v: View) {
        hideMenuAndSearch()
        binding.btnCart.animate().alpha(0.25F)
            .setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding.btnCart.animate().alpha(1F).setDuration(250).setListener(null)
                }
            })
        binding.webView.loadUrl("https://www.shop.example/${language}/order", customHeaders)
    }

    /**
     * Unlike btnHome, which blinks back to 1, the home item stays at 0.25 after its fade until the
     * loaded page finishes and opacityNavigationBottom restores it.
     */
    fun goHome(v: View) {

        binding.lHome.animate().alpha(0.25F)
            .setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding.lHome.alpha = 0.25F
                }
            })

        binding.btnHome.animate().alpha(0.25F)
            .setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding.btnHome.animate().alpha(1F).setDuration(250).setListener(null)
                }
            })

        hideMenuAndSearch()
        binding.webView.loadUrl("https://www.shop.example/${language}/", customHeaders)
    }

    /**
     * Same dim-until-finished pattern as goHome, for the categories item.
     */
    fun goCats(v: View) {

        binding.lCats.animate().alpha(0.25F)
            .setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding.lCats.alpha = 0.25F
                }
            })

        hideMenuAndSearch()
        binding.webView.loadUrl("https://www.shop.example/${language}/categories", customHeaders)
    }

    /**
     * Same dim-until-finished pattern as goHome, for the brands item.
     */
    fun goManu(v: View) {
        binding.lManu.animate().alpha(0.25F)
            .setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding.lManu.alpha = 0.25F
                }
            })
        hideMenuAndSearch()
        binding.webView.loadUrl("https://www.shop.example/${language}/brands", customHeaders)
    }

    /**
     * Takes no View, so with this signature it cannot serve as a layout onClick handler.
     */
    fun goPhoto() {
        hideMenuAndSearch()
        binding.webView.loadUrl("https://ios.shop.example/upload.php", customHeaders)
    }

    /**
     * Dims the infos item but loads the login page, the same URL as goAccount.
     */
    fun goInfos(v: View) {
        binding.lInfos.animate().alpha(0.25F)
            .setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    binding.lInfos.alpha = 0.25F
                }
            })
        hideMenuAndSearch()
        binding.webView.loadUrl("https://www.shop.example/${language}/login", customHeaders)
    }

    fun goAccount(v: View) {
        hideMenuAndSearch()
        binding.webView.loadUrl("https://www.shop.example/${language}/login", customHeaders)
    }

    fun goPassword(v: View) {
        hideMenuAndSearch()
        binding.webView.loadUrl("https://ios.shop.example/account_password.php", customHeaders)
    }

    fun goAddress(v: View) {
        hideMenuAndSearch()
        binding.webView.loadUrl("https://ios.shop.example/address_book.php", customHeaders)
    }

    fun goOrders(v: View) {
        hideMenuAndSearch()
        binding.webView.loadUrl("https://ios.shop.example/account_history.php", customHeaders)
    }

    fun goSAV(v: View) {
        hideMenuAndSearch()
        binding.webView.loadUrl("https://www.shop.example/${language}/sav/", customHeaders)
    }

    fun goNoti(v: View) {
        hideMenuAndSearch()
        binding.webView.loadUrl("https://ios.shop.example/account_notifications.php"
            , customHeaders)
    }

    fun goCadox(v: View) {
        hideMenuAndSearch()
        binding.webView.loadUrl("https://ios.shop.example/cheques-cadeaux-p-15369.html"
            , customHeaders)
    }

    fun goVIP(v: View) {
        hideMenuAndSearch()
        binding.webView.loadUrl("https://ios.shop.example/" +
                "carte-privilege-shop-valable-p-25165.html", customHeaders)
    }

    fun goNews(v: View) {
        hideMenuAndSearch()
        binding.webView.loadUrl("https://ios.shop.example/account_newsletters.php"
            , customHeaders)
    }

    fun goForward(v: View) {
        hideMenuAndSearch()
        binding.webView.goForward()
    }

    fun goStop(v: View) {
        hideMenuAndSearch()
        binding.webView.stopLoading()
    }

    /**
     * Clears the caches before reloading, so the current page is fetched again.
     */
    fun goRefresh(v: View) {
        hideMenuAndSearch()
        clearCache()
        binding.webView.reload()
    }

    /**
     * clearCache(true) also drops the disk cache; used at startup and on refresh.
     */
    private fun clearCache() {
        binding.webView.clearCache(true)
    }

    private fun redirect(stringUrl: String) {
        binding.webView.loadUrl(stringUrl, customHeaders)
    }


    /**
     * Registered in a field initializer because result launchers must be registered before the
     * activity is started; the callback only logs the outcome.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // FCM SDK (and your app) can post notifications.
                Log.d(TAG, "FCM Notifications setup complete")
            } else {
                Log.d(TAG, "FCM Notifications permission refused by user")
            }
        }

    // The function you call before interacting with the FCM SDK
    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // FCM SDK (and your app) can post notifications.
                Log.d(TAG, "FCM Notifications setup complete")
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Method to write a key-value pair to SharedPreferences
    fun writeToSharedPreferences(key: String, value: String) {
        // Both helpers use the same private "telromex" file; apply writes to disk in the
        // background, and a read right after still sees the new value from memory.
        val sharedPreferences = getSharedPreferences("telromex",
            Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    // Method to read a value from SharedPreferences by key with a default value
    fun readFromSharedPreferences(key: String, defaultValue: String): String {
        val sharedPreferences = getSharedPreferences("telromex",
            Context.MODE_PRIVATE)
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    fun extractLanguageValue(url: String): String? {
        // Remove the ending '/' and split the URL by '/'
        val segments = url.trimEnd('/').split("/")

        // The language segment is the 4th one (index 3), if it exists
        return if (segments.size > 3) segments.getOrNull(3) else null
    }

    /**
     * Library listener callback; it only logs.
     */
    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        Log.d("CHRONO", "onPageStarted " + url)
    }

    /**
     * A successful load hides the offline view shown by onPageError and refreshes the cart badge.
     */
    override fun onPageFinished(url: String?) {
        binding.noNetworkView.visibility = View.GONE
        getCartItemNumbers()
    }

    /**
     * Shows the offline view over the page; it stays until a later page finishes.
     */
    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
        binding.noNetworkView.visibility = View.VISIBLE
        Log.d("CHRONO", "errorCode " + errorCode + ", " + description + ", " + failingUrl)
    }

    /**
     * Download requests and external page requests are ignored.
     */
    override fun onDownloadRequested(
        url: String?,
        suggestedFilename: String?,
        mimeType: String?,
        contentLength: Long,
        contentDisposition: String?,
        userAgent: String?
    ) {
    }

    override fun onExternalPageRequest(url: String?) {
    }

    // Function to parse the cookie string into a map
    private fun getCookies() : Map<String, String> {
        // A missing cookie string becomes "". Each pair is split at "=", and an empty string is
        // appended so that a pair without "=" still destructures; e.g. "cc_gid=12; flag" gives
        // cc_gid to "12" and flag to "". A later duplicate name overwrites an earlier one.
        return (CookieManager.getInstance().getCookie("https://www.shop.example") ?: "")
            .split("; ")
            .associate {
                val (name, value) = it.split("=") + ""
                name to value
            }
    }

    @Synchronized
    fun getCartItemNumbers() {

        sessionJob?.cancel()

        sessionJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                delay(1000)

                val cookies = getCookies()
                var cartItems = 0
                var cartGID = 0
                try {
                    // The counts parse in order: if cc_counter_item is not a number, both stay 0;
                    // if only cc_gid fails, the item count is kept and the id stays 0. Missing
                    // cookies give 0.
                    cartItems = cookies.get("cc_counter_item")?.toInt() ?: 0
                    cartGID = cookies.get("cc_gid")?.toInt() ?: 0
                } catch (e: java.lang.NumberFormatException) {
                    // keep the values parsed so far
                }
                val cartFirstname = cookies.get("cc_firstname") ?: ""

                // UI work moves to the main thread. A cancellation during the delay throws
                // CancellationException, which the outer catch absorbs.
                withContext(Dispatchers.Main) {
                    // now update the UI
                    cartItemNumbersUpdate(cartItems, this@MainActivity, cartGID, cartFirstname)
                }

            } catch (e: Throwable) {
                // errors are ignored
            }
        }
    }

    /**
     * Builds a fresh Retrofit client on each call and runs loadExternalLink on an IO coroutine in
     * lifecycleScope, which is cancelled when the activity is destroyed.
     */
    private fun getExternalLink() {
        val clientService = getClient().create(APIService::class.java)

        lifecycleScope.launch(Dispatchers.IO) {
            loadExternalLink(clientService, this@MainActivity)
        }
    }

    private fun getClient(): Retrofit {
        return Retrofit.Builder()
            .baseUrl("https://www.shop.example")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(okHttpClient())
            .build()
    }

    /**
     * Interceptors run in the order they are added, so the logger sees each request after
     * HeadersInterceptor has run; BODY level logs full request and response bodies.
     */
    private fun okHttpClient(): OkHttpClient {
        val log = HttpLoggingInterceptor()
        log.level = HttpLoggingInterceptor.Level.BODY

        return OkHttpClient.Builder()
            .addInterceptor(HeadersInterceptor())
            .addInterceptor(log)
            .build()
    }

    class WebAppInterface(private val activity: MainActivity) {
        @JavascriptInterface
        fun addProductCart(itemCount: Int) {
            activity.getCartItemNumbers()
        }
    }
}
