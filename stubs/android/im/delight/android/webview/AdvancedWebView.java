/*
 * Stand-in for im.delight.android.webview.AdvancedWebView (not served here): the members that
 * MainActivity calls. Pages are loaded by the host's WebView; this class hands their events on to
 * the app's clients and its Listener, and runs the file chooser of a page's file input.
 */
package im.delight.android.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType,
                long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    static final int REQUEST_CODE_FILE_PICKER = 51426;

    private Activity activity;
    private Listener listener;
    private WebViewClient customWebViewClient = new WebViewClient();
    private WebChromeClient customWebChromeClient = new WebChromeClient();
    private ValueCallback<Uri[]> fileCallback;

    /**
     * Only the two clients are installed here. The library's constructor also turns on JavaScript
     * and DOM storage, and sets a download listener that calls onDownloadRequested. Here, pages
     * run with WebView's default settings and no download reaches the Listener.
     */
    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setWebViewClient(new PageClient());
        super.setWebChromeClient(new ChromeClient());
    }

    public void setListener(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setMixedContentAllowed(boolean allowed) {
        getSettings().setMixedContentMode(allowed
                ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        customWebViewClient = client;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        customWebChromeClient = client;
    }

    /** Hands the files picked for a page's file input back to the page (null when cancelled). */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE_FILE_PICKER || fileCallback == null) {
            return;
        }
        Uri[] picked = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            ClipData clip = intent.getClipData();
            if (clip != null) {
                picked = new Uri[clip.getItemCount()];
                for (int i = 0; i < picked.length; i++) {
                    picked[i] = clip.getItemAt(i).getUri();
                }
            } else if (intent.getData() != null) {
                picked = new Uri[] {intent.getData()};
            }
        }
        fileCallback.onReceiveValue(picked);
        fileCallback = null;
    }

    private class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (listener != null) {
                listener.onPageStarted(url, favicon);
            }
            customWebViewClient.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (listener != null) {
                listener.onPageFinished(url);
            }
            customWebViewClient.onPageFinished(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (listener != null) {
                listener.onPageError(errorCode, description, failingUrl);
            }
            customWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return customWebViewClient.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return customWebViewClient.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return customWebViewClient.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            customWebViewClient.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Only progress and the file chooser reach the app's chrome client here. The library also
     * passes its other callbacks, such as titles and JavaScript dialogs, on to that client.
     */
    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            customWebChromeClient.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = callback;
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            activity.startActivityForResult(Intent.createChooser(pick, null), REQUEST_CODE_FILE_PICKER);
            return true;
        }
    }
}
