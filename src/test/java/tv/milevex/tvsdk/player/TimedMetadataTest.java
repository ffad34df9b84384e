/*
 * Checks that SCTE35 tags in a VOD playlist, and a tag the engine subscribed to, reach the engine
 * with their times, and that no other tag is reported.
 */
package tv.milevex.tvsdk.player;

import static org.junit.Assert.assertEquals;
import static tv.milevex.tvsdk.PlaylistServer.SEGMENT;

import org.junit.Test;

import java.util.List;

import engine.Engine;
import tv.milevex.tvsdk.PlaylistServer;

/** SCTE35 messages and subscribed tags in the stream reach the engine. */
public class TimedMetadataTest extends PlaybackRun {
    private static final String P = "AdobeTvsdkPlayer.", CUE = "/DAlAAAAAAAAAP/wFAUAAAABf+/+AAAAAH4AKTLgAAEAAAAAoZxFBg==";

    @Test
    public void scte35AndSubscribedTagsReachTheEngine() {
        // Of the four SCTE35 tags, only the third and fourth reach the engine; the first cue and
        // the tag without a CUE produce no call.
        String url = server.put("/tags.m3u8", PlaylistServer.media(false, "#EXT-X-SCTE35:CUE=\"AAAA\"", SEGMENT,
                "#EXT-X-SCTE35:ID=\"1\"", "#EXT-X-SCTE35:CUE=\"%%%%\"", "#EXT-X-SCTE35:CUE=\"" + CUE + "\"",
                "#EXT-X-CC-NOTE:TYPE=CLOSED-CAPTIONS,LANGUAGE=\"en\"", "#EXT-X-CUE-OUT:30", SEGMENT, SEGMENT));
        // Only #EXT-X-CC-NOTE is subscribed, so #EXT-X-CUE-OUT is not reported.
        player._prepareVideo(url, 0, "", "m1", new String[] {"#EXT-X-CC-NOTE"});
        idle(0);
        // Both messages carry 10, the time after the first 10 s segment, which is where these tags
        // sit.
        assertEquals(List.of(P + "nativeSaveSCTE35Message(7, 10, %%%%)", P + "nativeSaveSCTE35Message(7, 10, " + CUE + ")"), Engine.calls(P + "nativeSaveSCTE35Message"));
        // The subscribed tag's attributes arrive as a map with their quotes removed.
        assertEquals(List.of(P + "nativeOnSubscribedTagReceived(7, #EXT-X-CC-NOTE, {TYPE=CLOSED-CAPTIONS, LANGUAGE=en}, 10)"),
                Engine.calls(P + "nativeOnSubscribedTagReceived"));
        assertEquals(List.of(P + "nativeOnClosedCaptionsAvailability(7, true)"), Engine.calls(P + "nativeOnClosedCaptionsAvailability"));
    }
}
