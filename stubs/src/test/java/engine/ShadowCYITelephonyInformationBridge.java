// Engine stand-in: answers CYITelephonyInformationBridge's native methods as the engine would (see Engine).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import tv.milevex.youiengine.platform.CYITelephonyInformationBridge;

@Implements(CYITelephonyInformationBridge.class)
public class ShadowCYITelephonyInformationBridge {
    @Implementation
    protected static void nativeCallStateChanged(int callState) {
        Engine.log("CYITelephonyInformationBridge.nativeCallStateChanged", callState);
    }
}
