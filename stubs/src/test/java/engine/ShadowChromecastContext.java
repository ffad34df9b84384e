// Engine stand-in: answers ChromecastContext's native methods as the engine would (see Engine),
// logging cast objects by their key fields.
package engine;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import tv.milevex.chromecast.ChromecastContext;

/**
 * Cast objects are logged by key fields: routes as route(id, name), devices by id, media status by
 * player state and position. Arguments of another type throw ClassCastException.
 */
@Implements(ChromecastContext.class)
public class ShadowChromecastContext {
    static String route(Object route) {
        MediaRouter.RouteInfo r = (MediaRouter.RouteInfo) route;
        return r == null ? "null" : "route(" + r.getId() + ", " + r.getName() + ")";
    }

    @Implementation
    protected void nativeDeviceListUpdated(long nativePointer, Object[] routes) {
        List<String> list = new ArrayList<>();
        for (Object r : routes) {
            list.add(route(r));
        }
        Engine.log("ChromecastContext.nativeDeviceListUpdated", nativePointer, list);
    }

    @Implementation
    protected void nativeCurrentDeviceFetched(long nativePointer, MediaRouter.RouteInfo currentRoute, CastDevice currentDevice) {
        Engine.log("ChromecastContext.nativeCurrentDeviceFetched", nativePointer, route(currentRoute),
                currentDevice == null ? "null" : "device(" + currentDevice.getDeviceId() + ")");
    }

    @Implementation
    protected void nativeMediaStatusUpdated(long nativePointer, Object mediaStatus) {
        MediaStatus s = (MediaStatus) mediaStatus;
        Engine.log("ChromecastContext.nativeMediaStatusUpdated", nativePointer,
                s == null ? "null" : "status(" + s.getPlayerState() + ", " + s.getStreamPosition() + ")");
    }

    @Implementation
    protected void nativeDeviceVolumeUpdated(long nativePointer, double volume, boolean muted) {
        Engine.log("ChromecastContext.nativeDeviceVolumeUpdated", nativePointer, volume, muted);
    }

    @Implementation
    protected void nativeConnectionToDeviceFailed(long nativePointer) {
        Engine.log("ChromecastContext.nativeConnectionToDeviceFailed", nativePointer);
    }
}
