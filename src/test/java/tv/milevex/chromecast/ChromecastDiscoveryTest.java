/*
 * Checks what ChromecastContext reports to the engine, under callback id 42 from startCast, as
 * devices are found, connected, switched and cleaned up. Each test drives the bridge's underscore
 * methods and the MediaRouter the way the engine and the user would. It then filters Engine.calls
 * by prefix, so the activity bridge's state reports stay apart from the context's. Advancing the
 * main looper with idle(0) lets queued session callbacks run before the assertions.
 */
package tv.milevex.chromecast;

import static org.junit.Assert.assertEquals;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;

import org.junit.Test;

import java.util.List;

import engine.Engine;

public class ChromecastDiscoveryTest extends CastRun {
    /**
     * The phone's default route is listed first, followed by each cast route as route(id, name).
     */
    private static final String ROUTES =
            "ChromecastContext.nativeDeviceListUpdated(42, [route(DEFAULT_ROUTE, Phone), route(cast-tv, Living Room)])";
    /**
     * The volume report a newly connected session gives: level 1.0, not muted.
     */
    private static final String VOLUME = "ChromecastContext.nativeDeviceVolumeUpdated(42, 1.0, false)";
    /**
     * The status reported when nothing has been loaded on the receiver.
     */
    private static final String NO_STATUS = "ChromecastContext.nativeMediaStatusUpdated(42, null)";

    @Test
    public void discoversConnectsAndFetchesTheCurrentDevice() {
        ChromecastContext cast = startCast();
        cast._StartDiscovery();
        MediaRouter.putDeviceOnNetwork(activity, "tv", "Living Room", true);
        cast._FetchAvailableDevices();
        cast._ConnectToDevice("cast-tv");
        cast._CastStateChanged(CastState.CONNECTED);
        idle(0);
        cast._FetchCurrentDevice();
        session().getRemoteMediaClient().requestStatus();

        // The list is sent twice: once when "tv" appears while discovery runs and once for the
        // explicit fetch. The volume arrives on connection, before the current device is fetched.
        assertEquals(List.of(ROUTES, ROUTES, VOLUME,
                "ChromecastContext.nativeCurrentDeviceFetched(42, route(cast-tv, Living Room), device(tv))", NO_STATUS),
                Engine.calls("ChromecastContext."));
        assertEquals(List.of("ChromecastActivity.nativeCastStateChanged(2)", "ChromecastActivity.nativeCastStateChanged(3)",
                "ChromecastActivity.nativeCastStateChanged(4)"), Engine.calls("ChromecastActivity.nativeCastStateChanged"));
    }

    @Test
    public void noSessionUnknownRouteAndStoppedDiscovery() {
        ChromecastContext cast = startCast();
        cast._StartDiscovery();
        // With discovery stopped, the new device brings no list update, and with no session the
        // fetch reports null for both the route and the device.
        cast._StopDiscovery();
        MediaRouter.putDeviceOnNetwork(activity, "tv", "Living Room", true);
        cast._FetchCurrentDevice();
        // No route has the id "cast-radio", so the connection fails at once.
        cast._ConnectToDevice("cast-radio");

        assertEquals(List.of("ChromecastContext.nativeCurrentDeviceFetched(42, null, null)",
                "ChromecastContext.nativeConnectionToDeviceFailed(42)"), Engine.calls("ChromecastContext."));
    }

    @Test
    public void sessionFromTheCastDialogAndAnExistingSessionGetTheApiAndOneSetOfListeners() {
        ChromecastContext cast = startCast();
        MediaRouter.putDeviceOnNetwork(activity, "tv", "Living Room", true);
        select("cast-tv");
        cast._CastStateChanged(CastState.CONNECTING);
        cast._CastStateChanged(CastState.CONNECTED);
        cast._CastStateChanged(CastState.CONNECTED);
        idle(0);
        // A second context created while a session exists gets its own volume and status under id
        // 43. Each id appears once, even though CONNECTED is reported twice, which shows listeners
        // are not added again.
        new ChromecastContext(activity, 43);
        idle(0);
        session().getRemoteMediaClient().requestStatus();

        assertEquals(List.of(VOLUME, "ChromecastContext.nativeDeviceVolumeUpdated(43, 1.0, false)", NO_STATUS,
                "ChromecastContext.nativeMediaStatusUpdated(43, null)"), Engine.calls("ChromecastContext."));
    }

    @Test
    public void switchingDevicesDisconnectsTheFirstDevicesApi() {
        ChromecastContext cast = startCast();
        connect(cast);
        CastSession first = session();
        MediaRouter.putDeviceOnNetwork(activity, "box", "Bedroom", true);
        cast._ConnectToDevice("cast-box");
        cast._CastStateChanged(CastState.CONNECTED);
        idle(0);
        // The first session's app stops only after the switch, so the current session stays on
        // "box".
        first.stopApplicationOnDevice();
        idle(0);

        assertEquals("box", session().getCastDevice().getDeviceId());
    }

    @Test
    public void cleanupDetachesDiscoveryMediaListenersAndTheApi() {
        ChromecastContext cast = startCast();
        cast._StartDiscovery();
        connect(cast);
        Engine.calls.clear();
        cast._Cleanup();
        MediaRouter.putDeviceOnNetwork(activity, "box", "Bedroom", true);
        session().getRemoteMediaClient().requestStatus();
        session().setVolume(0.5);
        idle(2000);

        // After cleanup, none of a new device, a status request or a volume change reaches the
        // engine, even after 2 s of looper time.
        assertEquals(List.of(), Engine.calls("ChromecastContext."));
    }
}
