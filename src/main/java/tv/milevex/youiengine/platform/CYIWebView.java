/*
 * Hosts an Android WebView for native code, which drives it through the underscore methods and
 * receives load, error, dismissal and HTTP-auth events through native callbacks. All view work is
 * posted to the UI thread: _loadUrl or _loadHtml lazily creates a hidden view, _startWebView
 * attaches it to the parent layout with visibility chosen by native code, _showWebView and
 * _hideWebView toggle it, and _stopWebView or the back key at the start of history destroys it,
 * after which the next load creates a new one. Posted runnables run in order, so a load followed
 * by a start sees the created view.
 */
package tv.milevex.youiengine.platform;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

import tv.milevex.youiengine.CYIActivity;

public class CYIWebView {

    private static final String LOG_TAG = "CYIWebView";

    private CYIActivity mContext;

    /**
     * Passed to native code by ordinal, so the order of these constants is part of the native
     * contract.
     */
    enum WebViewEvent {
        LOAD_STARTED,
        LOAD_FINISHED,
        LOAD_ERROR,
        DISMISSED
    }

    private WebView mWebView;

    private ViewGroup mParentLayout;

    public CYIWebView(CYIActivity context, ViewGroup parentLayout) {
        Log.d(LOG_TAG, "Constructing CYIWebView...");

        mParentLayout = parentLayout;
        mContext = context;

        // Lets native code bind to this instance before any other call arrives.
        nativeSetup();
    }

    private native void nativeSetup();
    private native void nativePostWebViewMessageEvent(int event);
    private native void nativeSetLastRequestUrl(String url);
    private native boolean nativeIsWebViewVisible();
    private native void nativeAuthenticationRequired(String host, String realm);
    
    /**
     * URL of the last LOAD_FINISHED sent; cleared on each page start so a load reports finishing
     * once even if onPageFinished repeats. E.g. start "a", finish "a" sends, a second finish "a"
     * is ignored.
     */
    private String mLastResponseUrl = "";

    private class CYIWebViewClient extends WebViewClient {

        private HttpAuthHandler authHandler = null;

        /**
         * Each challenge is answered at most once: the handler is dropped after proceed or cancel,
         * and calls with no pending challenge do nothing.
         */
        public void authenticate(String userName, String password) {
            if(authHandler != null) {
                authHandler.proceed(userName, password);
                authHandler = null;
            }
        }

        public void cancelAuthentication() {
            if(authHandler != null) {
                authHandler.cancel();
                authHandler = null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            mLastResponseUrl = "";

            // The URL is stored natively before the event, so native handlers of LOAD_STARTED can
            // read it.
            nativeSetLastRequestUrl(url);

            nativePostWebViewMessageEvent(WebViewEvent.LOAD_STARTED.ordinal());
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if(!mLastResponseUrl.equals(url)){
                mLastResponseUrl = url;
                nativeSetLastRequestUrl(url);
                nativePostWebViewMessageEvent(WebViewEvent.LOAD_FINISHED.ordinal());
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String
                failingUrl) {

            nativeSetLastRequestUrl(failingUrl);
            nativePostWebViewMessageEvent(WebViewEvent.LOAD_ERROR.ordinal());
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean bShouldOverrideURLLoading = false;

            // Only mailto links are handed to another app, and returning true stops the WebView
            // loading them. Any other URL, or a mailto link that fails to parse or has no handler,
            // returns false and the WebView loads it itself.
            if (MailTo.isMailTo(url)) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    view.getContext().startActivity(intent);

                    bShouldOverrideURLLoading = true;
                }
                catch (URISyntaxException e) {
                    Log.e(LOG_TAG, ("Failed parse  MailTo URI: " + url + " is a malformed URI."));
                }
                catch (ActivityNotFoundException e) {
		    Log.e(LOG_TAG, ("Failed to find an activity to open MailTo URI:" + url + "."));
		}
            }

            return bShouldOverrideURLLoading;
        }

        @Override
        public void onReceivedHttpAuthRequest(
            WebView view, HttpAuthHandler handler, String host, String realm) {
            // Kept until native code calls _authenticate or _cancelAuthentication. An earlier
            // challenge still waiting for an answer is cancelled, so its request does not stall.
            cancelAuthentication();
            authHandler = handler;
            nativeAuthenticationRequired(host, realm);
        }

    }

    private final CYIWebViewClient m_WebViewClient = new CYIWebViewClient();

    private void initWebView() {
        Log.d(LOG_TAG, "Initializing WebView...");
        if (mWebView == null) {
            Log.d(LOG_TAG, "Creating WebView...");
            mWebView = new WebView(mContext){
                @Override
                public boolean onKeyUp(int keyCode, KeyEvent event) {
                    boolean handled;

                    // Back walks page history first; at its start the view is destroyed and
                    // DISMISSED posted. Key events arrive on the UI thread, where runOnUiThread
                    // runs the cleanup at once, so the view is gone before native code gets the
                    // event.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (canGoBack()) {
                            goBack();
                        } else {
                            _stopWebView();
                            nativePostWebViewMessageEvent(WebViewEvent.DISMISSED.ordinal());
                        }
                        handled = true;
                    } else {
                        handled = super.onKeyUp(keyCode, event);
                    }

                    return handled;
                }
            };
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
    
            WebSettings settings = mWebView.getSettings();
    
            settings.setJavaScriptEnabled(true);
    
            // resumeTimers and pauseTimers act on every WebView in the process, not only this one.
            mWebView.onResume();
            mWebView.resumeTimers();
    
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Pages are fetched from the network instead of the cache.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            
            settings.setDomStorageEnabled(true);
            settings.setUseWideViewPort(true);
            mWebView.setWebViewClient(m_WebViewClient);
    
            // Created hidden; it appears only through _startWebView or _showWebView.
            mWebView.setVisibility(View.GONE);
        }
    }

    private void cleanupWebView() {
        Log.d(LOG_TAG, "Cleaning up WebView...");
        if(mWebView != null) {
            mParentLayout.removeView(mWebView);
            mWebView.setVisibility(View.GONE);
    
            // Detaching the client stops page and auth callbacks reaching native code during
            // teardown.
            mWebView.setWebViewClient(null);
    
            mWebView.onPause();
            mWebView.pauseTimers();
    
            mWebView.destroy();
            // With the field null, show, hide and keyboard calls do nothing and the next load
            // builds a fresh view.
            mWebView = null;
        }
    }

    public void _authenticate(String userName, String password) {
        m_WebViewClient.authenticate(userName, password);
    }

    public void _cancelAuthentication() {
        m_WebViewClient.cancelAuthentication();
    }

    void _startWebView() {
        Log.d(LOG_TAG, "Starting WebView...");
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Adds only when absent, so a view already in this parent is not added twice;
                // relies on an earlier load having created mWebView.
                if(mParentLayout.indexOfChild(mWebView) < 0) {
                    mParentLayout.addView(mWebView);
                    mParentLayout.bringChildToFront(mWebView);

                    if (nativeIsWebViewVisible()) {
                        mWebView.setVisibility(View.VISIBLE);
                    } else {
                        mWebView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    void _stopWebView() {
        Log.d(LOG_TAG, "Stopping WebView...");
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cleanupWebView();
            }
        });
    }

    void _showWebView() {

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    void _hideWebView() {

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.setVisibility(View.GONE);
                }
            }
        });
        // Runs on the calling thread right after posting the hide, using the view's window token;
        // does nothing when no view exists.
        _hideKeyboard();
    }

    void _loadUrl(final String url) {
        Log.d(LOG_TAG, "_loadUrl: " + url);
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initWebView();
                mWebView.loadUrl(url);
            }
        });
    }

    void _loadHtml(final String html) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initWebView();
                // With a null base URL the string is loaded as UTF-8 HTML and relative links have
                // no base to resolve against.
                mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        });
    }

    private void _hideKeyboard() {

        if(mWebView != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
        }
    }

    private void _clearData() {
        mContext.runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // CookieManager is shared by the process, so this removes cookies for every
                // WebView; clearCache(true) also deletes disk cache files.
                CookieSyncManager.createInstance(mContext);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();

                if(mWebView != null) {
                    mWebView.clearCache(true);
                }
            }
        });

    }
}
