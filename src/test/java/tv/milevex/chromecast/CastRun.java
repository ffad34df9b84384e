package tv.milevex.chromecast;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import engine.Engine;
import tv.milevex.youiengine.CYIActivity;

/** The cast jobs' runs: the engine's part (creating and calling the bridges), the user's, the network's and the device's. */
@RunWith(RobolectricTestRunner.class)
public abstract class CastRun {
    protected CYIActivity activity;

    @Before
    public void startActivity() {
        Engine.reset();
        activity = Robolectric.buildActivity(CYIActivity.class).get();
    }

    /** As the engine starts casting: Play services installed, both bridges created, the activity resumed. */
    protected ChromecastContext startCast() {
        installPlayServices();
        new ChromecastActivity(activity).OnResume();
        return new ChromecastContext(activity, 42);
    }

    protected void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
    }

    /** A reachable device "tv" on the network, which the engine connects to. */
    protected void connect(ChromecastContext cast) {
        MediaRouter.putDeviceOnNetwork(activity, "tv", "Living Room", true);
        cast._ConnectToDevice("cast-tv");
        cast._CastStateChanged(CastState.CONNECTED);
        idle(0);
    }

    /** The user picks a route in the cast dialog. */
    protected void select(String routeId) {
        MediaRouter router = MediaRouter.getInstance(activity);
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.getId().equals(routeId)) {
                router.selectRoute(route);
            }
        }
    }

    protected CastSession session() {
        return CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the cast stand-ins received, as they logged it. */
    protected static List<String> castLog(String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cast")) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg);
            }
        }
        return found;
    }
}
