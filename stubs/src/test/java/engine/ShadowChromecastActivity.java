// Engine stand-in: answers ChromecastActivity's native methods as the engine would (see Engine).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import tv.milevex.chromecast.ChromecastActivity;

/**
 * Cast state and session failures are only logged; no engine code runs.
 */
@Implements(ChromecastActivity.class)
public class ShadowChromecastActivity {
    @Implementation
    protected void nativeCastStateChanged(int state) {
        Engine.log("ChromecastActivity.nativeCastStateChanged", state);
    }

    @Implementation
    protected void nativeIsPlayServicesAvailable(boolean isAvailable) {
        Engine.log("ChromecastActivity.nativeIsPlayServicesAvailable", isAvailable);
    }

    @Implementation
    protected void nativeSessionStartFailed(String deviceId, int error) {
        Engine.log("ChromecastActivity.nativeSessionStartFailed", deviceId, error);
    }
}
