/*
 * Plays the 30 s cue-out break of AdRun.breakAt20 and checks the engine calls the player makes
 * around it. It also checks how seeks inside the break are handled and how the break is tracked in
 * the heartbeat and as a custom ad.
 */
package tv.milevex.tvsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdPlaybackTest {
    private static int lastValue(String call) {
        // Takes the last number before the closing parenthesis, so "nativeCustomAdProgress(7,
        // 250)" gives 250.
        return Integer.parseInt(call.replaceAll(".*, (\\d+)\\)$", "$1"));
    }

    /**
     * Progress values may repeat but never fall, and the last one must equal last.
     */
    private static void assertRising(List<String> progress, int last) {
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), lastValue(progress.get(i)) >= lastValue(progress.get(i - 1)));
        }
        assertEquals(last, lastValue(progress.get(progress.size() - 1)));
    }

    @Test
    public void playsTheCueOutBreakAndTellsTheEngine() throws Exception {
        try (AdRun run = new AdRun()) {
            run.prepare(AdRun.breakAt20(3), false, false, false, 0, 0);
            // Before playback the engine learns of one break starting at 20 s and lasting 30 s.
            assertEquals(List.of("nativeUpdateAdBreaks(7, [20], [30], 30)"), AdRun.calls("AdBreaks"));

            AdRun.idle(21000);
            assertEquals(List.of("nativeAdBreakStarted(7, 1, 1, 20, 30)", "nativeAdStarted(7, 1, 30000)"), AdRun.calls("Started"));
            // At 21 s the player is 1 s into the ad, and the current time reports the position
            // within the ad.
            assertEquals(1000, run.player._getCurrentTime());

            AdRun.idle(30000);
            assertRising(AdRun.calls("Progress"), 30000);
            assertEquals(List.of("nativeAdCompleted(7, 1)", "nativeAdBreakCompleted(7, 1)"), AdRun.calls("Completed"));
            // After 51 s in all, the 30 s break is over and content resumes at 20 s, so 20 + (51 −
            // 50) = 21000.
            assertEquals(21000, run.player._getCurrentTime());
        }
    }

    @Test
    public void refusesSeeksInsideTheBreakUnlessFastForwardAndRewindAreAllowed() throws Exception {
        try (AdRun run = new AdRun()) {
            run.prepare(AdRun.breakAt20(3), false, false, false, 0, 0);
            // At 25 s the player is 5 s into the break. The first seek, made with seeking in the
            // break off, and the second, made with only the first of the two seek flags on, are
            // both refused. So no seek event arrives and the time stays at 5000 within the ad.
            AdRun.idle(25000);
            run.player._seek(10000);
            run.call("_setupAdPolicy", false, true, false, false, 0, 0);
            run.player._seek(10000);
            AdRun.idle(0);
            assertEquals(List.of(), AdRun.calls("Seek"));
            assertEquals(5000, run.player._getCurrentTime());

            // With both flags on, the seek to 10 s goes through from 20 s, ends the break, and
            // leaves content at 10000.
            run.call("_setupAdPolicy", false, true, true, false, 0, 0);
            run.player._seek(10000);
            AdRun.idle(0);
            assertEquals(List.of("nativeOnSeekEvent(7, true, 20000, 10000)", "nativeOnSeekEvent(7, false, 20000, 10000)"), AdRun.calls("SeekEvent"));
            assertEquals(List.of("nativeAdCompleted(7, 1)", "nativeAdBreakCompleted(7, 1)"), AdRun.calls("Completed"));
            assertEquals(10000, run.player._getCurrentTime());
        }
    }

    @Test
    public void tracksTheBreakInTheHeartbeatAndAsACustomAd() throws Exception {
        try (AdRun run = new AdRun()) {
            run.call("_setAnalyticsVariables", "https://hb.example.tv", "job", "pub", "player", "channel");
            run.call("_setCustomAdSupported", true);
            run.prepare(AdRun.breakAt20(3), false, false, false, 0, 0);
            // Pausing and resuming before the break makes the player detach and re-attach its
            // views, and tracking must still cover the whole break.
            run.reattach();
            AdRun.idle(51000);
            List<String> heartbeat = new ArrayList<>();
            for (String event : AdRun.log("Heartbeat", "trackEvent Ad")) {
                // The playhead is cut off so that only the event names and their data are
                // compared.
                heartbeat.add(event.replaceAll(" playhead=.*", ""));
            }
            assertEquals(List.of("trackEvent AdBreakStart {name=, position=1, startTime=20.0}", "trackEvent AdStart {name=, id=1, position=1, length=30.0}",
                    "trackEvent AdComplete", "trackEvent AdBreakComplete"), heartbeat);

            List<String> custom = AdRun.calls("CustomAd");
            // Custom-ad progress is reported in milliseconds from 250 up to 29750 of the 30000 ms
            // break, and completion is the last custom-ad call.
            assertEquals(List.of("nativeCustomAdStarted(7)", "nativeCustomAdIsPlaying(7)", "nativeCustomAdProgress(7, 250)"), custom.subList(0, 3));
            assertTrue(custom.contains("nativeCustomAdProgress(7, 29750)"));
            assertEquals("nativeCustomAdCompleted(7)", custom.get(custom.size() - 1));
        }
    }
}
