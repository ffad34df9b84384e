// Engine stand-in: answers CYIWebView's native methods as the engine would (see Engine).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import tv.milevex.youiengine.platform.CYIWebView;

/**
 * Calls are only logged; nativeIsWebViewVisible answers Engine.webViewVisible, true after
 * Engine.reset().
 */
@Implements(CYIWebView.class)
public class ShadowCYIWebView {
    @Implementation
    protected void nativeSetup() {
        Engine.log("CYIWebView.nativeSetup");
    }

    @Implementation
    protected void nativePostWebViewMessageEvent(int event) {
        Engine.log("CYIWebView.nativePostWebViewMessageEvent", event);
    }

    @Implementation
    protected void nativeSetLastRequestUrl(String url) {
        Engine.log("CYIWebView.nativeSetLastRequestUrl", url);
    }

    @Implementation
    protected boolean nativeIsWebViewVisible() {
        Engine.log("CYIWebView.nativeIsWebViewVisible");
        return Engine.webViewVisible;
    }

    @Implementation
    protected void nativeAuthenticationRequired(String host, String realm) {
        Engine.log("CYIWebView.nativeAuthenticationRequired", host, realm);
    }
}
