// Engine stand-in: answers CYINetworkInformationBridge's native methods as the engine would (see Engine).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import tv.milevex.youiengine.network.CYINetworkInformationBridge;

@Implements(CYINetworkInformationBridge.class)
public class ShadowCYINetworkInformationBridge extends ShadowBroadcastReceiver {
    @Implementation
    protected void nativeNetworkStateEvent(int networkType) {
        Engine.log("CYINetworkInformationBridge.nativeNetworkStateEvent", networkType);
    }
}
