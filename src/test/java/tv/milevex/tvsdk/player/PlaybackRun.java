package tv.milevex.tvsdk.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tv.milevex.tvsdk.PlaylistServer.SEGMENT;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import engine.Engine;
import engine.Launcher;
import tv.milevex.tvsdk.PlaylistServer;
import tv.milevex.tvsdk.player.AdobeTvsdkPlayer.PlayerStatus;
import tv.milevex.youiengine.CYIActivity;

/** The playback jobs' runs: a launched activity with its surface, playlists served on 127.0.0.1, and the player the engine creates (pointer 7). */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaybackRun {
    /** Audio English (default) and French, an inactive and an active (default) caption rendition, one 2 Mb/s 720p profile. */
    protected static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",DEFAULT=YES\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"French\"\n"
            + "#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"c\",NAME=\"Commentary\"\n"
            + "#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"c\",NAME=\"English CC\",DEFAULT=YES,INSTREAM-ID=\"CC1\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,FRAME-RATE=30,AUDIO=\"a\",CLOSED-CAPTIONS=\"c\"\nvod.m3u8\n";
    protected PlaylistServer server;
    protected ActivityController<? extends Activity> controller;
    protected AdobeTvsdkPlayer player;

    @Before
    public void createPlayer() throws Exception {
        Engine.reset();
        server = new PlaylistServer();
        controller = Launcher.launch();
        Launcher.giveSurface((CYIActivity) controller.get(), 1920, 1080);
        // No engine frames: each sleeps 16 ms of main-looper time on the engine thread, under the player's clock.
        ((CYIActivity) controller.get()).resetUpdateTimer();
        player = new AdobeTvsdkPlayer((CYIActivity) controller.get(), 7);
    }

    @After
    public void destroyActivity() {
        controller.pause().stop().destroy();
        server.close();
    }

    /** A VOD media playlist of three 10 s segments. */
    protected String vod() {
        return server.put("/vod.m3u8", PlaylistServer.media(false, SEGMENT, SEGMENT, SEGMENT));
    }

    protected String master() {
        vod();
        return server.put("/master.m3u8", MASTER);
    }

    protected void prepare(String url) {
        player._prepareVideo(url, 0, "", "m1", new String[0]);
        idle(0);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Calls a player method as the engine does through JNI, private ones included. */
    protected Object call(String name, Object... args) throws Exception {
        for (Method method : AdobeTvsdkPlayer.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(player, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The states the engine heard, checking that only READY is flagged. */
    protected static List<PlayerStatus> states() {
        List<PlayerStatus> states = new ArrayList<>();
        for (String call : Engine.calls("AdobeTvsdkPlayer.nativeOnPlayerStateChanged")) {
            PlayerStatus state = PlayerStatus.values()[Integer.parseInt(call.replaceAll(".*, (\\d+)\\)$", "$1"))];
            assertEquals(call, state == PlayerStatus.READY, call.contains(", true, "));
            states.add(state);
        }
        return states;
    }

    /** What a stand-in logged under the tag, in messages starting with one of the prefixes. */
    protected static List<String> log(String tag, String... prefixes) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            for (String prefix : prefixes) {
                if (item.msg.startsWith(prefix)) {
                    found.add(item.msg);
                    break;
                }
            }
        }
        return found;
    }
}
