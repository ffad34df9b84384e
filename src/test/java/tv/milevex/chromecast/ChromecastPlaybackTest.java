/*
 * Checks media control through ChromecastContext once a test device is connected. Each test calls
 * the bridge's controls with a JSON media description, then compares what the remote media client
 * logged under the "Cast" tag with the status and volume reports that reach the engine. The
 * @Before clears both logs after connecting, so the connection's own reports are excluded.
 */
package tv.milevex.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import engine.Engine;

public class ChromecastPlaybackTest extends CastRun {
    /**
     * Quotes are single so the JSON fits in Java; customData is a string holding its own JSON, and
     * it reaches load unchanged.
     */
    private static final String MEDIA = "{'contentId':'http://127.0.0.1:8080/show.m3u8','streamType':1,"
            + "'contentType':'application/x-mpegURL','customData':'{\"assetId\":7}','metadata':{'metadataType':2,"
            + "'title':'Pilot','subtitle':'S1 E1','seriesTitle':'Show','episode':1,'season':2,"
            + "'images':[{'url':'http://127.0.0.1:8080/p.jpg','width':640,'height':360}]}}";
    private ChromecastContext cast;

    @Before
    public void connectToTv() {
        cast = startCast();
        connect(cast);
        Engine.calls.clear();
        ShadowLog.clear();
    }

    private static List<String> statuses(String... states) {
        List<String> calls = new ArrayList<>();
        for (String state : states) {
            // Builds the expected reports for id 42, with a null state giving the report made when
            // there is no media status.
            calls.add("ChromecastContext.nativeMediaStatusUpdated(42, " + (state == null ? "null" : "status(" + state + ")") + ")");
        }
        return calls;
    }

    @Test
    public void playLoadsTheMediaAndEachControlChangesIt() {
        // The start time is in seconds and load receives it as 30000 ms with autoplay true; the
        // duration is logged as 0 because MEDIA gives none.
        cast._Play(MEDIA, 30);
        idle(2500);
        assertEquals(32000, cast._GetStreamPosition());
        cast._Pause();
        assertEquals(32500, cast._GetStreamPosition());
        cast._Resume();
        cast._Seek(60000, RemoteMediaClient.RESUME_STATE_PAUSE);
        cast._SelectTracks(new long[] {1, 2});
        cast._Stop();
        cast._FetchMediaStatus();
        cast._RequestMediaStatusUpdate();

        assertEquals(List.of("RemoteMediaClient.load(http://127.0.0.1:8080/show.m3u8 streamType 1 application/x-mpegURL "
                + "duration 0 metadata type 2 {episode=1, season=2, seriesTitle=Show, subtitle=S1 E1, title=Pilot} "
                + "images [http://127.0.0.1:8080/p.jpg 640x360] customData {\"assetId\":7}, true, 30000)"),
                castLog("RemoteMediaClient.load"));
        // Each of the eight controls yields one report. The seek carries 60000 and its pause
        // resume state, and the stop, fetch and request that follow keep position 60000.
        assertEquals(statuses("2, 30000", "3, 32500", "2, 32500", "3, 60000", "3, 60000", "1, 60000", "1, 60000",
                "1, 60000"), Engine.calls("ChromecastContext."));
        // The fifth status log follows the track selection, and the " media " split drops the
        // media part to compare only state, position and tracks.
        assertEquals("RemoteMediaClient status: state 3 position 60000 tracks [1, 2]",
                castLog("RemoteMediaClient status").get(4).split(" media ")[0]);
    }

    @Test
    public void deviceVolumeIsSetAndFetchedAndAnOutOfRangeVolumeChangesNothing() {
        cast._SetDeviceVolume(0.4, true);
        cast._FetchDeviceVolume();
        cast._SetDeviceVolume(1.5, false);
        cast._FetchDeviceVolume();

        String volume = "ChromecastContext.nativeDeviceVolumeUpdated(42, 0.4, ";
        // Setting 0.4 with mute gives two reports, the volume first and the mute after. The
        // out-of-range 1.5 gives none and leaves mute on, as the last fetch shows.
        assertEquals(List.of(volume + "false)", volume + "true)", volume + "true)", volume + "true)"),
                Engine.calls("ChromecastContext."));
    }

    @Test
    public void malformedOrIncompleteJsonLoadsNothingButOptionalKeysMayBeMissing() {
        cast._Play("{'contentId':", 5);
        cast._Play(MEDIA.replace("'contentType'", "'type'"), 5);
        cast._Play(MEDIA.replace("'season':2", "'season':'two'"), 5);
        cast._Play(MEDIA.replace(",'height':360", ""), 5);
        // The first four fail to load: the JSON is cut short, contentType is renamed, season has
        // the wrong type, or an image lacks its height. Only the last loads, with customData and
        // images removed, which yields the single status at 5000.
        cast._Play(MEDIA.replace("'customData':'{\"assetId\":7}',", "").replaceAll(",'images'.*]", ""), 5);

        assertEquals(List.of(), castLog("RemoteMediaClient.load(null"));
        assertEquals(statuses("2, 5000"), Engine.calls("ChromecastContext."));
    }

    @Test
    public void deviceEndingItsAppEndsTheSessionAndDropsTheListenersAndTheApi() {
        cast._Play(MEDIA, 0);
        // A second context shares the session, so each listener removal and the API disconnect are
        // expected once per context, twice in all.
        new ChromecastContext(activity, 43);
        idle(0);
        session().stopApplicationOnDevice();
        idle(1000);
        assertNull(session());
        for (String dropped : List.of("RemoteMediaClient.removeListener", "RemoteMediaClient.removeProgressListener",
                "GoogleApiClient.disconnect")) {
            assertEquals(dropped, List.of(dropped, dropped), castLog(dropped));
        }
        // With no session, the fetch reports null for both and the next play reports nothing.
        // After reconnecting, only id 42 gets the volume, because context 43's listeners were
        // dropped with the session.
        cast._FetchCurrentDevice();
        cast._Play(MEDIA, 0);
        connect(cast);
        cast._Play(MEDIA, 10);

        assertEquals(List.of(statuses("2, 0").get(0), "ChromecastContext.nativeDeviceVolumeUpdated(43, 1.0, false)",
                "ChromecastContext.nativeMediaStatusUpdated(43, status(2, 0))", "ChromecastContext.nativeCurrentDeviceFetched(42, null, null)",
                "ChromecastContext.nativeDeviceVolumeUpdated(42, 1.0, false)", statuses("2, 10000").get(0)),
                Engine.calls("ChromecastContext."));
    }
}
