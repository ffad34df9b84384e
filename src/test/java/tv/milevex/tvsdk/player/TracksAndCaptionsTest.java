package tv.milevex.tvsdk.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

import engine.Engine;

/** Audio and caption tracks to the engine, its selections and caption style to the player. */
public class TracksAndCaptionsTest extends PlaybackRun {
    private static final String P = "AdobeTvsdkPlayer.";
    /**
     * The opacities 50, 60 and 70 come from the last three style arguments; the bottom inset is
     * 7.5% here and in the default style.
     */
    private static final String STYLE = "setCCStyle font=PROPORTIONAL_WITH_SERIFS size=LARGE edge=DROP_SHADOW_RIGHT fontColor=RED"
            + " backgroundColor=BLACK fillColor=BRIGHT_WHITE edgeColor=BRIGHT_CYAN fontOpacity=50 backgroundOpacity=60 fillOpacity=70 bottomInset=7.5%";
    private static final String DEFAULT_STYLE = "setCCStyle font=DEFAULT size=DEFAULT edge=DEFAULT fontColor=DEFAULT backgroundColor=DEFAULT"
            + " fillColor=DEFAULT edgeColor=DEFAULT fontOpacity=-1 backgroundOpacity=-1 fillOpacity=-1 bottomInset=7.5%";

    @Test
    public void preparedListsTheTracksAndTheEngineSelectsThem() throws Exception {
        prepare(master());
        // English is the default audio rendition, so the active index is 0.
        assertEquals(List.of(P + "nativeUpdateAudioTracks(7, [0, 1], [English, French], 0)"), Engine.calls(P + "nativeUpdateAudioTracks"));
        // Only English CC, the rendition with an INSTREAM-ID, is listed, with id 1; the Commentary
        // rendition is left out.
        assertEquals(List.of(P + "nativeUpdateClosedCaptionsTracks(7, [1], [0], [English CC], [true], 2147483647, true)"),
                Engine.calls(P + "nativeUpdateClosedCaptionsTracks"));

        // Audio id 2 and caption id 0 are not listed tracks, so they make no engine call and no
        // log line.
        call("_selectAudioTrack", 1);
        call("_selectAudioTrack", 2);
        call("_selectClosedCaptionsTrack", 0);
        call("_selectClosedCaptionsTrack", 1);
        assertEquals(List.of(P + "nativeActiveAudioTrackId(7, 1)", P + "nativeActiveClosedCaptionsTrackId(7, 1)"), Engine.calls(P + "nativeActive"));
        // Selecting the caption track applies the default style before making captions visible.
        assertEquals(List.of("selectAudioTrack French", "selectClosedCaptionsTrack English CC", DEFAULT_STYLE, "setCCVisibility VISIBLE"),
                log("TVSDK", "select", "setCC"));
    }

    @Test
    public void captionsShowInTheBuildersStyleUntilTurnedOff() throws Exception {
        prepare(master());
        // Nothing is logged before captions are enabled; enabling them selects English CC, applies
        // this style, then shows captions.
        call("_setCCTextStyle", 1, 2, 4, 2, 1, 0, 7, 50, 60, 70);
        call("_setClosedCaptionEnabled", true);
        // This call, with other values, logs the same STYLE line, so the applied style stays as it
        // was.
        call("_setCCTextStyle", 7, 3, 5, 8, -1, 9, -1, -1, -1, -1);
        call("_resetCCTextStyle");
        call("_setClosedCaptionEnabled", false);
        // With captions off, setting a style logs nothing.
        call("_setCCTextStyle", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(List.of("selectClosedCaptionsTrack English CC", STYLE, "setCCVisibility VISIBLE", STYLE, DEFAULT_STYLE, "setCCVisibility INVISIBLE"),
                log("TVSDK", "select", "setCC"));
    }
}
