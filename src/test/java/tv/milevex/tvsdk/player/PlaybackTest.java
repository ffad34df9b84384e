package tv.milevex.tvsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static tv.milevex.tvsdk.PlaylistServer.SEGMENT;
import static tv.milevex.tvsdk.player.AdobeTvsdkPlayer.PlayerStatus.*;

import android.view.View;
import android.widget.FrameLayout;

import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.Version;

import org.junit.Test;

import java.util.List;

import engine.Engine;
import tv.milevex.tvsdk.PlaylistServer;
import tv.milevex.youiengine.CYIActivity;

/** Video playback as the engine drives it. */
public class PlaybackTest extends PlaybackRun {
    private static final String SEEKS = "AdobeTvsdkPlayer.nativeOnSeekEvent", ERRORS = "AdobeTvsdkPlayer.nativeOnPlayerError";

    @Test
    public void playsPausesSeeksToTheEndStopsAndCleansUp() {
        // Three 10 s segments give 30 s, so the duration reads 30000 ms and the ad-break report
        // carries two empty lists and 30.
        prepare(vod());
        assertEquals(List.of(INITIALIZED, PREPARING, PREPARED, BUFFER_START, BUFFER_COMPLETE, PLAYING), states());
        assertEquals(List.of("AdobeTvsdkPlayer.nativeUpdateAdBreaks(7, [], [], 30)"), Engine.calls("AdobeTvsdkPlayer.nativeUpdateAdBreaks"));
        assertEquals(30000, player._getVideoDuration());
        // Five seconds of looper time move the playhead to exactly 5000 ms.
        idle(5000);
        assertEquals(5000, player._getCurrentTime());

        player._pauseVideo();
        player._playVideo();
        player._seek(20000);
        // The second seek comes while the first is still pending and does not move the playhead,
        // which reads 20000 at once. The engine hears a single start (true) and completion (false)
        // pair, both from 5000 to 20000.
        player._seek(25000);
        assertEquals(20000, player._getCurrentTime());
        idle(0);
        assertEquals(List.of(SEEKS + "(7, true, 5000, 20000)", SEEKS + "(7, false, 5000, 20000)"), Engine.calls(SEEKS));
        // Ten more seconds play from 20 s to the 30 s end, which gives PLAYBACK_COMPLETE.
        idle(10000);
        player._stop();
        player._cleanup();
        // Once _cleanup has released the player, play and pause add no state.
        player._playVideo();
        player._pauseVideo();
        // The first six states are the ones from preparing.
        assertEquals(List.of(PAUSED, PLAYING, SEEK_START, SEEK_COMPLETE, PLAYBACK_COMPLETE, IDLE, RELEASED), states().subList(6, states().size()));
    }

    @Test
    public void refusedAndUnreadableUrlsReportErrorsAndTheNextPreparePlays() {
        // Nothing serves this URL: it fails with code 101000 before any item is handed to TVSDK.
        prepare("http://localhost/vod.m3u8");
        assertEquals(List.of(ERRORS + "(7, [101000] URL error)"), Engine.calls(ERRORS));
        assertEquals(List.of(), log("TVSDK", "replaceCurrentItem"));

        // The path is on the local server but has no body, so it answers 404, reported as code 3.
        // Of the two failures, only this one changes state.
        String missing = vod().replace("vod", "missing");
        prepare(missing);
        assertEquals(ERRORS + "(7, [3] Cannot load " + missing + ": HTTP 404 Not Found)", Engine.calls(ERRORS).get(1));
        assertEquals(List.of(PLAYBACK_ERROR, IDLE), states());
        prepare(vod());
        assertEquals(PLAYING, states().get(states().size() - 1));
    }

    @Test
    public void liveDurationShortClipAndDrmToken() throws Exception {
        String key = "#EXT-X-KEY:METHOD=AES-128,URI=\"http://127.0.0.1:1/license\"";
        // Without #EXT-X-ENDLIST the playlist is live, and both durations read 604800000 ms (seven
        // days), not the 30 s of its segments.
        prepare(server.put("/live.m3u8", PlaylistServer.media(true, key, SEGMENT, SEGMENT, SEGMENT)));
        assertEquals(604800000, player._getVideoDuration());
        assertEquals(604800000, player._getTotalDuration());

        player._stop();
        // The second prepare passes a DRM token. Its state run has no buffering pair,
        // prepareBuffer is logged once across both items, and the token is sent to the key's URI.
        player._prepareVideo(server.put("/clip.m3u8", PlaylistServer.media(false, key, SEGMENT, SEGMENT)), 0, "token-1", "m2", new String[0]);
        idle(0);
        assertEquals(List.of(IDLE, INITIALIZED, PREPARING, PREPARED, PLAYING), states().subList(6, states().size()));
        assertEquals(1, log("TVSDK", "prepareBuffer").size());
        assertEquals(List.of("DRM setAuthenticationToken server=http://127.0.0.1:1/license token=token-1"), log("TVSDK", "DRM"));
    }

    @Test
    public void playerViewFollowsScalingRectangleAndActivityPauses() throws Exception {
        // The view is read from the private mediaPlayer field before anything is prepared.
        View view = ((MediaPlayer) field("mediaPlayer")).getView();
        player._setVideoScalingPolicy(AdobeTvsdkPlayer.VideoScalingPolicy.SCALE_FIT.ordinal());
        player._setVideoRectangle(0, 0, 1000, 1000);
        FrameLayout.LayoutParams fit = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Fit keeps the width: 1000 × 9/16 = 562, centred with (1000 − 562) / 2 = 219 at the top.
        assertEquals(List.of(1000, 562, 0, 219), List.of(fit.width, fit.height, fit.leftMargin, fit.topMargin));
        player._setVideoScalingPolicy(AdobeTvsdkPlayer.VideoScalingPolicy.SCALE_FILL.ordinal());
        player._setVideoRectangle(0, 0, 1000, 1000);
        FrameLayout.LayoutParams fill = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Fill keeps the height: 1000 × 16/9 = 1777, centred with (1000 − 1777) / 2 = -388 at the
        // left.
        assertEquals(List.of(1777, 1000, -388, 0), List.of(fill.width, fill.height, fill.leftMargin, fill.topMargin));

        prepare(vod());
        // Under the default resume policy, pausing and resuming the activity leaves playback
        // PLAYING.
        controller.pause().resume();
        assertEquals(PLAYING, states().get(states().size() - 1));
        Engine.backgroundResumePolicy = AdobeTvsdkPlayer.VideoResumePolicy.ONRESUME_PAUSE_PLAYBACK.ordinal();
        // With ONRESUME_PAUSE_PLAYBACK, the activity's pause pauses playback and detaches the
        // view; resume puts it back three levels under the main layout.
        controller.pause();
        assertEquals(PAUSED, states().get(states().size() - 1));
        assertNull(view.getParent());
        controller.resume();
        assertSame(((CYIActivity) controller.get()).getMainLayout(), view.getParent().getParent().getParent());
    }

    @Test
    public void volumeMuteQosAndVersion() throws Exception {
        // A volume of 0.5 is logged as 50; mute logs 0 and unmute restores 50.
        call("_setVolume", 0.5f);
        player._mute(true);
        assertTrue(player._isMuted());
        player._mute(false);
        assertFalse(player._isMuted());
        assertEquals(List.of("setVolume 50", "setVolume 0", "setVolume 50"), log("TVSDK", "setVolume"));

        prepare(master());
        idle(5000);
        AdobeTvsdkPlayer.QoSMetrics qos = player._getQoSMetrics();
        // Bit rate and frame rate match the master's single profile, and a buffer length of 25
        // matches the 30 s of segments less the 5 s played.
        assertEquals(List.of(2000000, 30, 1, 25), List.of(qos.nAverageBitRatePerSec, qos.nFrameRatePerSec, qos.nEmptyBufferCount, qos.nBufferLengthSecs));
        assertTrue(qos.nTimeToLoadMs > 0 && qos.nTimeToStartMs >= qos.nTimeToLoadMs);
        assertEquals(Version.getVersion(), player._getVersion());
    }

    /**
     * Reads a private field of the player by reflection.
     */
    private Object field(String name) throws Exception {
        java.lang.reflect.Field field = AdobeTvsdkPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(player);
    }
}
