/*
 * Checks which calls ChromecastActivity makes to the engine while the user picks routes. Every
 * test starts from the activity CastRun builds and compares the full ordered list of Engine.calls.
 * Cast state changes are reported whether or not the bridge is resumed, but a failed session start
 * is reported only while it is resumed. Without Play services only the availability check reaches
 * the engine.
 */
package tv.milevex.chromecast;

import static org.junit.Assert.assertEquals;

import android.support.v7.media.MediaRouter;

import org.junit.Test;

import java.util.List;

import engine.Engine;

public class ChromecastActivityTest extends CastRun {
    private static String state(int state) {
        return "ChromecastActivity.nativeCastStateChanged(" + state + ")";
    }

    @Test
    public void reportsCastStatesAlwaysAndStartFailuresOnlyWhileResumed() {
        installPlayServices();
        ChromecastActivity cast = new ChromecastActivity(activity);
        cast.OnResume();
        MediaRouter.putDeviceOnNetwork(activity, "tv", "Living Room", true);
        MediaRouter.putDeviceOnNetwork(activity, "box", "Bedroom", false);
        select("cast-box");
        select("cast-tv");
        cast.OnPause();
        select("cast-box");

        assertEquals(List.of("ChromecastActivity.nativeIsPlayServicesAvailable(true)", state(2),
                state(3), "ChromecastActivity.nativeSessionStartFailed(box, 7)", state(2), state(3), state(4),
                state(2), state(3), state(2)), Engine.calls);
    }

    @Test
    public void withoutPlayServicesNothingReachesTheEngine() {
        ChromecastActivity cast = new ChromecastActivity(activity);
        cast.OnResume();
        MediaRouter.putDeviceOnNetwork(activity, "box", "Bedroom", false);
        select("cast-box");
        cast.OnPause();

        assertEquals(List.of("ChromecastActivity.nativeIsPlayServicesAvailable(false)"), Engine.calls);
    }
}
