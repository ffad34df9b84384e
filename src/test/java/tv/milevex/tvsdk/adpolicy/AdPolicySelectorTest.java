package tv.milevex.tvsdk.adpolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adobe.mediacore.metadata.AdBreakAsWatched;
import com.adobe.mediacore.timeline.advertising.Ad;
import com.adobe.mediacore.timeline.advertising.AdBreak;
import com.adobe.mediacore.timeline.advertising.AdBreakPlacement;
import com.adobe.mediacore.timeline.advertising.AdBreakPolicy;
import com.adobe.mediacore.timeline.advertising.AdPolicyInfo;
import com.adobe.mediacore.timeline.advertising.PlacementInformation.Type;
import com.adobe.mediacore.timeline.advertising.PlacementInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.milevex.tvsdk.PlaylistServer;
import tv.milevex.tvsdk.player.AdRun;

import static tv.milevex.tvsdk.PlaylistServer.SEGMENT;

@RunWith(RobolectricTestRunner.class)
public class AdPolicySelectorTest {
    private final AdobeTvsdkAdPolicySelector selector = new AdobeTvsdkAdPolicySelector(null);

    /** A 30 s break at 60 s, asked about as TVSDK asks: reached, or passed over by a seek from 0 landing 5 s after its end. */
    private static AdPolicyInfo info(Type type, boolean watched) {
        // AdBreak.Type.valueOf(type.name()) maps the placement type by name, so both enums must
        // share the constant used here. The break sits at 60000 for 30000 and ends at 90000, so
        // the seek range 0 to 95000 lands 5 s past it.
        AdBreak adBreak = new AdBreak(AdBreak.Type.valueOf(type.name()), 60000, List.of(new Ad(1, 30000)));
        adBreak.setWatched(watched);
        return new AdPolicyInfo(List.of(new AdBreakPlacement(adBreak, new PlacementInformation(type, 60000, 30000))), 0, 95000);
    }

    /** The policies the stand-in got for the breaks it reached. */
    private static List<String> reached() {
        List<String> policies = new ArrayList<>();
        for (String line : AdRun.log("TVSDK", "reached")) {
            // The greedy pattern drops everything up to the last ": ", so a logged line ending in
            // ": REMOVE_AFTER_PLAY" yields just "REMOVE_AFTER_PLAY".
            policies.add(line.replaceAll(".*: ", ""));
        }
        return policies;
    }

    @Test
    public void removesAPlayedBreakWhenWatchedBreaksAreSkipped() throws Exception {
        try (AdRun run = new AdRun()) {
            // The break sits at 20 s, and watched breaks are skipped. 51 s of idling covers 20 s
            // of content, the 30 s break and one more second.
            run.prepare(AdRun.breakAt20(3), false, false, true, 0, 0);
            AdRun.idle(51000);
            assertEquals(List.of("REMOVE_AFTER_PLAY"), reached());

            run.player._seek(5000);
            // idle(0) runs the queued seek before the clock moves on.
            AdRun.idle(0);
            AdRun.idle(20000);
            // Playing from 5 s past 20 s again starts no second break, and the 20 s of idling end
            // at 5 + 20 = 25 s of content rather than inside an ad.
            assertEquals(1, AdRun.calls("nativeAdBreakStarted").size());
            assertEquals(25000, run.player._getCurrentTime());
        }
    }

    @Test
    public void skipsBreaksWithinTheForgivenessPeriodAfterAWatchedOne() throws Exception {
        try (AdRun run = new AdRun()) {
            String cue = "#EXT-X-CUE-OUT:DURATION=10";
            // The cues stand before the segments starting at 10, 20 and 40 s, each lasting 10 s.
            // With 15 s of forgiveness, the break reached 10 s after the watched one is skipped.
            // The break reached 30 s after it plays, so two breaks start.
            run.prepare(PlaylistServer.media(false, SEGMENT, cue, SEGMENT, cue, SEGMENT, SEGMENT, cue, SEGMENT, SEGMENT), false, false, false, 0, 15);
            AdRun.idle(55000);
            // Watched at 20 s; the second break comes 10 s later, the third 30 s later.
            assertEquals(List.of("PLAY", "SKIP", "PLAY"), reached());
            assertEquals(2, AdRun.calls("nativeAdBreakStarted").size());
        }
    }

    @Test
    public void playsAPassedBreakOnlyWhenASeekForwardLandsWithinTheTrap() throws Exception {
        try (AdRun run = new AdRun()) {
            run.prepare(AdRun.breakAt20(5), false, false, false, 10, 0);
            // The trap is 10 s from the break at 20 s. Seeking to 35 s lands 15 s past it and
            // plays nothing. After returning to 5 s, seeking to 25 s lands 5 s past it, so the
            // seek completes at 20 s and the player lands at 25 s after the one break.
            for (long to : new long[] {35000, 5000, 25000}) {
                run.player._seek(to);
                AdRun.idle(0);
            }
            assertEquals(List.of("seek complete at 35000", "seek complete at 5000", "seek complete at 20000, landing at 25000 after 1 breaks"),
                    AdRun.log("TVSDK", "seek complete"));
            // The 30 s of idling play the trapped break out, after which the player resumes at the
            // seek target of 25 s.
            AdRun.idle(30000);
            assertEquals(1, AdRun.calls("nativeAdBreakStarted").size());
            assertEquals(25000, run.player._getCurrentTime());
        }
    }

    @Test
    public void playsThePreRollOnlyWhenEnabled() throws Exception {
        AdRun.forgetWatchedBreaks();
        AdobeTvsdkAdPolicySelector.SetSkipAfterWatched(false);
        AdobeTvsdkAdPolicySelector.SetAdForgivenessSec(0);
        AdobeTvsdkAdPolicySelector.SetTrapDurationSec(10);
        AdobeTvsdkAdPolicySelector.SetPlayPreRoll(false);
        // With pre-roll off, a pre-roll gets SKIP and a null list of breaks to play, while a
        // mid-roll still gets PLAY.
        assertEquals(AdBreakPolicy.SKIP, selector.selectPolicyForAdBreak(info(Type.PRE_ROLL, false)));
        assertNull(selector.selectAdBreaksToPlay(info(Type.PRE_ROLL, false)));
        assertEquals(AdBreakPolicy.PLAY, selector.selectPolicyForAdBreak(info(Type.MID_ROLL, false)));

        AdobeTvsdkAdPolicySelector.SetPlayPreRoll(true);
        assertEquals(AdBreakPolicy.PLAY, selector.selectPolicyForAdBreak(info(Type.PRE_ROLL, false)));
        assertEquals(1, selector.selectAdBreaksToPlay(info(Type.PRE_ROLL, false)).size());
    }

    @Test
    public void addsAWatchedBreakAgainOnlyWhenWatchedBreaksAreNotSkipped() throws Exception {
        AdRun.forgetWatchedBreaks();
        AdobeTvsdkAdPolicySelector.SetAdForgivenessSec(0);
        AdobeTvsdkAdPolicySelector.SetTrapDurationSec(10);
        AdobeTvsdkAdPolicySelector.SetSkipAfterWatched(true);
        // With skip-after-watched on, a break is marked watched when it ends, and an already
        // watched break is not offered again (null). With it off, breaks are never marked watched,
        // and a watched one comes back as one break to play.
        assertEquals(AdBreakAsWatched.AD_BREAK_AS_WATCHED_ON_END, selector.selectWatchedPolicyForAdBreak(info(Type.MID_ROLL, false)));
        assertNull(selector.selectAdBreaksToPlay(info(Type.MID_ROLL, true)));

        AdobeTvsdkAdPolicySelector.SetSkipAfterWatched(false);
        assertEquals(AdBreakAsWatched.AD_BREAK_AS_WATCHED_NEVER, selector.selectWatchedPolicyForAdBreak(info(Type.MID_ROLL, false)));
        assertEquals(1, selector.selectAdBreaksToPlay(info(Type.MID_ROLL, true)).size());
    }
}
