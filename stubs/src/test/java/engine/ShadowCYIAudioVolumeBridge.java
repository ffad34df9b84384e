// Engine stand-in: answers CYIAudioVolumeBridge's native methods as the engine would (see Engine).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import tv.milevex.youiengine.platform.CYIAudioVolumeBridge;

@Implements(CYIAudioVolumeBridge.class)
public class ShadowCYIAudioVolumeBridge extends ShadowBroadcastReceiver {
    @Implementation
    protected void nativeVolumeChangedEvent(int newVolume) {
        Engine.log("CYIAudioVolumeBridge.nativeVolumeChangedEvent", newVolume);
    }
}
