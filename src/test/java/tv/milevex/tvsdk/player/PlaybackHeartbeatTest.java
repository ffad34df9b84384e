package tv.milevex.tvsdk.player;

import static org.junit.Assert.assertEquals;
import static tv.milevex.tvsdk.PlaylistServer.SEGMENT;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import tv.milevex.tvsdk.PlaylistServer;

/** The playback heartbeat follows the session the engine plays. */
public class PlaybackHeartbeatTest extends PlaybackRun {
    private static String chapter(int at) {
        return "trackEvent ChapterStart {name=Movie, position=" + at + ", length=20.0, startTime=" + at + ".0}";
    }

    @Test
    public void sessionPlaybackEventsAndChaptersAreTracked() throws Exception {
        call("_setAnalyticsVariables", "https://metrics.example.com", "job", "publisher", "player", "channel");
        call("_setMediaHeartbeatVariables", "Movie", "m1", 20);
        call("_setVideoHeartbeatVariables", new String[] {"a.media.show", "season"}, new String[] {"Show", "2"});
        prepare(master());
        // Seventeen one-second steps, each followed by a current-time read, take playback to the
        // 17 s playhead that trackPause reports.
        for (int second = 1; second <= 17; second++) {
            idle(1000);
            player._getCurrentTime();
        }
        player._pauseVideo();
        player._seek(5000);
        idle(0);
        player._stop();

        List<String> track = new ArrayList<>();
        for (String call : log("Heartbeat", "track")) {
            // Data and playhead are cut off so that the list compares event names and their
            // metadata only.
            track.add(call.replaceAll(" (data=|playhead=).*", ""));
        }
        String complete = "trackEvent ChapterComplete";
        assertEquals(List.of("trackSessionStart {name=Movie, id=m1, length=20.0, streamType=vod, media_standard_content_metadata={a.media.show=Show}}",
                "trackEvent BufferStart", "trackEvent BufferComplete", "trackPlay", "trackEvent BitrateChange", complete, chapter(1), complete, chapter(6),
                complete, chapter(11), complete, chapter(16), "trackPause", "trackEvent SeekStart", "trackEvent SeekComplete", "trackComplete",
                "trackSessionEnd"), track);
        // The pattern removes everything through the metadata's closing "}}" and any qos part,
        // leaving the session's extra data and its starting playhead.
        assertEquals(" data={season=2} playhead=0.0", log("Heartbeat", "trackSessionStart").get(0).replaceAll(".*}}| qos=.*", ""));
        // The startup time is taken from the player's own QoS metrics, so the line matches
        // whatever startup time was measured.
        assertEquals("trackPause playhead=17.0 qos={bitrate=2000000, startupTime=" + player._getQoSMetrics().nTimeToStartMs
                + ".0, fps=30.0, droppedFrames=0}", log("Heartbeat", "trackPause").get(0));
    }

    @Test
    public void aLivePlaylistsSessionIsLive() throws Exception {
        call("_setAnalyticsVariables", "https://metrics.example.com", "job", "publisher", "player", "channel");
        call("_setMediaHeartbeatVariables", "News", "n1", 0);
        // media(true) leaves out #EXT-X-ENDLIST, which makes the session live with a length of 0.
        prepare(server.put("/live.m3u8", PlaylistServer.media(true, SEGMENT, SEGMENT, SEGMENT)));
        idle(3000);

        assertEquals("trackSessionStart {name=News, id=n1, length=0.0, streamType=live, media_standard_content_metadata={}}",
                log("Heartbeat", "track").get(0).replaceAll(" data=.*", ""));
    }

    @Test
    public void withoutATrackingServerPlaybackRunsWithNoHeartbeat() throws Exception {
        call("_setMediaHeartbeatVariables", "Movie", "m1", 20);
        prepare(vod());
        // The player still reaches PLAYING, and the empty prefix matches every message, so the
        // heartbeat logged nothing at all.
        assertEquals(AdobeTvsdkPlayer.PlayerStatus.PLAYING, states().get(5));
        assertEquals(List.of(), log("Heartbeat", ""));
    }
}
