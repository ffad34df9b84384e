package tv.milevex.tvsdk.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.milevex.tvsdk.PlaylistServer;

import static tv.milevex.tvsdk.PlaylistServer.SEGMENT;

@RunWith(RobolectricTestRunner.class)
public class AdPlacementTest {
    /** What the ad server stand-in was asked: custom parameters, placement, time and duration. */
    private static List<String> requests() {
        List<String> requests = new ArrayList<>();
        for (String request : AdRun.log("TVSDK", "ad request")) {
            // Keeps only what follows " custom=": the custom parameters, the placement, the time
            // and the duration.
            requests.add(request.replaceAll(".* custom=", ""));
        }
        return requests;
    }

    @Test
    public void detectsTheCueOutAsAMidRollOpportunity() throws Exception {
        try (AdRun run = new AdRun()) {
            run.prepare(AdRun.breakAt20(3), false, false, false, 0, 0);
            // The request carries the values AdRun.prepare set up, including the targeting and
            // custom parameters. The cue's 30 s is passed as PSDK_AVAIL_DURATION, and the break is
            // a mid-roll at 20000 lasting 30000.
            assertEquals(List.of("ad request zone=123 mediaId=m1 defaultMediaId=m1 domain=example.tv userAgent=ua signaling=DEFAULT crs=false failover=false"
                    + " targeting={genre=news} custom={_fw_ae=x, PSDK_AVAIL_DURATION=30, ASSET_ID=31} placement=MID_ROLL time=20000 duration=30000"),
                    AdRun.log("TVSDK", "ad request"));
        }
    }

    @Test
    public void skipsCueOutsWithoutDurationAndPassesOnOtherCaids() throws Exception {
        try (AdRun run = new AdRun()) {
            // A cue-out without a duration and one of DURATION=0 make no request. Each 10 s cue
            // before the segments at 20 and 30 s makes one, passing its CAID text, even the
            // non-numeric "ab-c", as ASSET_ID.
            run.prepare(PlaylistServer.media(false, "#EXT-X-CUE-OUT", SEGMENT, "#EXT-X-CUE-OUT:DURATION=0", SEGMENT,
                    "#EXT-X-CUE-OUT:DURATION=10", "#EXT-X-ASSET:CAID=123", SEGMENT, "#EXT-X-CUE-OUT:DURATION=10", "#EXT-X-ASSET:CAID=ab-c", SEGMENT), false, false, false, 0, 0);
            assertEquals(List.of("{_fw_ae=x, PSDK_AVAIL_DURATION=10, ASSET_ID=123} placement=MID_ROLL time=20000 duration=10000",
                    "{_fw_ae=x, PSDK_AVAIL_DURATION=10, ASSET_ID=ab-c} placement=MID_ROLL time=30000 duration=10000"), requests());
        }
    }
}
