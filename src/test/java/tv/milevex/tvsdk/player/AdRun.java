package tv.milevex.tvsdk.player;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.app.Activity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import engine.Engine;
import engine.Launcher;
import tv.milevex.tvsdk.PlaylistServer;
import tv.milevex.tvsdk.adpolicy.AdobeTvsdkAdPolicySelector;
import tv.milevex.youiengine.CYIActivity;
import tv.milevex.youiengine.CYISurfaceView;

import static tv.milevex.tvsdk.PlaylistServer.SEGMENT;

/** The engine's part for the ad tests: an AdobeTvsdkPlayer on a launched activity, its `_` methods called by reflection. */
public final class AdRun implements AutoCloseable {
    private static final String CUE_AT_20 = "#EXT-X-CUE-OUT:DURATION=30\n#EXT-X-ASSET:CAID=0x1F";
    public final PlaylistServer server = new PlaylistServer();
    public final ActivityController<? extends Activity> controller = Launcher.launch();
    public final AdobeTvsdkPlayer player;

    public AdRun() throws Exception {
        Engine.reset();
        ShadowLog.clear();
        forgetWatchedBreaks();
        CYIActivity activity = (CYIActivity) controller.get();
        Launcher.giveSurface(activity, 1920, 1080);
        // No engine frames: their sleeps on the engine thread would move the looper clock under the ad timings.
        activity.resetUpdateTimer();
        CYISurfaceView.pause();
        player = new AdobeTvsdkPlayer(activity, 7);
    }

    /** No break watched yet: the selector's static last-watched time far before the sandbox clock (which starts near the epoch). */
    public static void forgetWatchedBreaks() throws Exception {
        Field watched = AdobeTvsdkAdPolicySelector.class.getDeclaredField("s_nLastAdBreakWatchedSec");
        watched.setAccessible(true);
        watched.setLong(null, -1000000);
    }

    /** A VOD playlist of the given 10 s segments with a 30 s cue-out (CAID 0x1F) at 20 s. */
    public static String breakAt20(int segments) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < segments; i++) {
            lines.add((i == 2 ? CUE_AT_20 + "\n" : "") + SEGMENT);
        }
        return PlaylistServer.media(false, lines.toArray(new String[0]));
    }

    public Object call(String name, Object... args) throws Exception {
        for (Method method : AdobeTvsdkPlayer.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(player, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** _setupAuditude, _setTargetingParameters({genre: news}), _setCustomParameters({_fw_ae: x}) and _setupAdPolicy, then _prepareVideo of the playlist (it plays at once). */
    public void prepare(String playlist, boolean preRoll, boolean seekInBreak, boolean skipAfterWatched, int trapSec, int forgivenessSec) throws Exception {
        call("_setupAuditude", 123L, "m1", "example.tv", "ua", false, false);
        call("_setTargetingParameters", new String[] {"genre"}, new String[] {"news"});
        call("_setCustomParameters", new String[] {"_fw_ae"}, new String[] {"x"});
        call("_setupAdPolicy", preRoll, seekInBreak, seekInBreak, skipAfterWatched, trapSec, forgivenessSec);
        player._prepareVideo(server.put("/ads.m3u8", playlist), 0, "", "m1", new String[0]);
        idle(0);
    }

    /** Pauses and resumes the activity: the player detaches and re-attaches its views. */
    public void reattach() {
        controller.pause().resume();
        CYISurfaceView.pause();
    }

    /** The engine calls whose method name contains the text. */
    public static List<String> calls(String text) {
        List<String> found = new ArrayList<>();
        synchronized (Engine.calls) {
            for (String call : Engine.calls) {
                if (call.startsWith("AdobeTvsdkPlayer.") && call.contains(text)) {
                    found.add(call.substring(17));
                }
            }
        }
        return found;
    }

    /** Lets the main looper run for ms of its clock. */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    /** The messages logged under the tag that start with the prefix. */
    public static List<String> log(String tag, String prefix) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    @Override
    public void close() {
        player._cleanup();
        controller.pause().stop().destroy();
        server.close();
    }
}
