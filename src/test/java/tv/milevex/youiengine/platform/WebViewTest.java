/*
 * Drives CYIWebView inside a launched CYIActivity. setUp builds the bridge on the activity's main
 * layout, and the tests read its private mWebView by reflection to reach the shadow WebView and
 * the WebViewClient it installed. Client callbacks are invoked directly, and the native calls they
 * produce are read back from the engine log. The tests cover page events, link handling, HTTP
 * authentication, the back key, HTML loading, visibility and data clearing. A view exists from
 * _startWebView until the back key or _stopWebView tears it down; a later load and start make a
 * new one.
 */
package tv.milevex.youiengine.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import engine.Engine;
import engine.Launcher;
import tv.milevex.youiengine.CYIActivity;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private static final String URL = "http://127.0.0.1:8080/login";
    private ActivityController<? extends Activity> controller;
    private CYIActivity activity;
    private ViewGroup layout;
    private CYIWebView bridge;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        controller = Launcher.launch();
        activity = (CYIActivity) controller.get();
        Launcher.giveSurface(activity, 1920, 1080);
        layout = activity.getMainLayout();
        bridge = new CYIWebView(activity, layout);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Reads the private mWebView field, which is null once the back key has torn the view down.
     */
    private WebView webView() throws Exception {
        Field field = CYIWebView.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        return (WebView) field.get(bridge);
    }

    /**
     * Keeps the engine calls named "CYIWebView.…", strips that prefix and drops
     * nativeIsWebViewVisible calls, so the exact lists compare only the other calls.
     */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (String call : Engine.calls("CYIWebView.")) {
            if (!call.startsWith("CYIWebView.nativeIsWebViewVisible")) {
                events.add(call.substring("CYIWebView.".length()));
            }
        }
        return events;
    }

    /** A request as the WebView hands it to the client's WebResourceRequest callbacks. */
    private static WebResourceRequest request(String url) {
        // Only the URL varies: every request is a main-frame GET with a gesture, no redirect and
        // no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void loadStartAndPageEventsReachEngine() throws Exception {
        // The URL is stored before _startWebView. The start then attaches a visible view to the
        // layout and loads that URL.
        bridge._loadUrl(URL);
        bridge._startWebView();
        WebView view = webView();
        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
        assertEquals(layout, view.getParent());
        assertEquals(View.VISIBLE, view.getVisibility());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // nativeSetup comes first. Each page callback reports the last request URL and then its
        // event, 0 for start and 1 for finish. A second finish with no start between them produces
        // no calls at all.
        client.onPageStarted(view, URL, null);
        client.onPageFinished(view, URL);
        client.onPageFinished(view, URL);
        client.onPageStarted(view, URL, null);
        client.onPageFinished(view, URL);
        // An error reports the failing request's URL, not the page URL, and then event 2.
        client.onReceivedError(view, request(URL + "/x"), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        String last = "nativeSetLastRequestUrl(" + URL + ")";
        assertEquals(List.of("nativeSetup()", last, "nativePostWebViewMessageEvent(0)", last,
                "nativePostWebViewMessageEvent(1)", last, "nativePostWebViewMessageEvent(0)", last,
                "nativePostWebViewMessageEvent(1)", "nativeSetLastRequestUrl(" + URL + "/x)",
                "nativePostWebViewMessageEvent(2)"), events());
    }

    @Test
    public void linksAuthenticationAndBack() throws Exception {
        bridge._loadUrl(URL);
        bridge._startWebView();
        WebView view = webView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A link on the same http host is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, request("http://127.0.0.1:8080/next")));
        // With checkActivities(true) and no activity for mailto, the client does not take the link
        // over.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(view, request("mailto:help@example.com")));
        shadowOf(activity.getApplication()).checkActivities(false);
        // Once starts are no longer checked, the mailto link is sent to an activity and the client
        // reports it as handled.
        assertTrue(client.shouldOverrideUrlLoading(view, request("mailto:help@example.com")));
        assertEquals("mailto:help@example.com", shadowOf(activity).getNextStartedActivity().getDataString());

        List<String> answers = new ArrayList<>();
        // The auth request reaches the engine with its host and realm, and the handler is kept for
        // the engine's answer.
        client.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { answers.add(user + ":" + password); }
            @Override public void cancel() { answers.add("cancel"); }
        }, "127.0.0.1", "staff");
        assertEquals(List.of("CYIWebView.nativeAuthenticationRequired(127.0.0.1, staff)"),
                Engine.calls("CYIWebView.nativeAuthenticationRequired"));
        // Only the first answer reaches the handler; the later _authenticate and
        // _cancelAuthentication calls pass nothing on.
        bridge._authenticate("ann", "secret");
        bridge._authenticate("ann", "again");
        bridge._cancelAuthentication();
        assertEquals(List.of("ann:secret"), answers);

        // With history, back navigates inside the WebView and keeps the view attached.
        shadowOf(view).setCanGoBack(true);
        view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals(layout, view.getParent());
        // Without history, back tears the view down. It is detached and destroyed, the field is
        // cleared, and event 3 goes to the engine.
        shadowOf(view).setCanGoBack(false);
        view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(view.getParent());
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(webView());
        assertEquals(List.of("CYIWebView.nativePostWebViewMessageEvent(3)"),
                Engine.calls("CYIWebView.nativePostWebViewMessageEvent"));
    }

    @Test
    public void htmlVisibilityAndClearData() throws Exception {
        // With the engine reporting the web view as not visible, the started view stays GONE until
        // _showWebView.
        Engine.webViewVisible = false;
        bridge._loadHtml("<p>Terms</p>");
        bridge._startWebView();
        WebView view = webView();
        // HTML goes through loadDataWithBaseURL, whose data is the given markup.
        assertEquals("<p>Terms</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertEquals(View.GONE, view.getVisibility());
        bridge._showWebView();
        assertEquals(View.VISIBLE, view.getVisibility());
        bridge._hideWebView();
        assertEquals(View.GONE, view.getVisibility());

        CookieManager.getInstance().setCookie(URL, "session=1");
        // _clearData is private and is invoked by reflection. It removes the cookie and clears the
        // cache, disk files included.
        Method clearData = CYIWebView.class.getDeclaredMethod("_clearData");
        clearData.setAccessible(true);
        clearData.invoke(bridge);
        assertNull(CookieManager.getInstance().getCookie(URL));
        assertTrue(shadowOf(view).wasClearCacheCalled());
        assertTrue(shadowOf(view).didClearCacheIncludeDiskFiles());

        // After _stopWebView a new load creates a new view.
        bridge._stopWebView();
        // _stopWebView detached the old view.
        assertNull(view.getParent());
        // A new load and start make a new view, attached to the layout and loading the URL.
        bridge._loadUrl(URL);
        bridge._startWebView();
        assertEquals(layout, webView().getParent());
        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());
    }
}
