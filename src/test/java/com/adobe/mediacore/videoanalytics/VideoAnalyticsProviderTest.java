/*
 * Runs a real player under Robolectric over playlists served by a PlaylistServer and checks the
 * heartbeat calls the provider logs under the "Heartbeat" tag. setUp attaches the provider to a
 * fresh player and fills the settings with the tracking server and channel a session needs; a test
 * may add chapters or metadata before play puts those settings on the item. Each test advances the
 * main looper so playback runs, then compares the ordered call names from events() or looks for
 * one call with its values through tracked(). tearDown resets the subscribed tags, which play sets
 * only when ads are on.
 */
package com.adobe.mediacore.videoanalytics;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.milevex.tvsdk.PlaylistServer.SEGMENT;

import com.adobe.mediacore.AdvertisingFactory;
import com.adobe.mediacore.DefaultAdPolicySelector;
import com.adobe.mediacore.DefaultMediaPlayer;
import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerItem;
import com.adobe.mediacore.MediaResource;
import com.adobe.mediacore.PSDKConfig;
import com.adobe.mediacore.PlacementOpportunityDetector;
import com.adobe.mediacore.metadata.AuditudeSettings;
import com.adobe.mediacore.metadata.DefaultMetadataKeys;
import com.adobe.mediacore.metadata.MetadataNode;
import com.adobe.mediacore.timeline.advertising.AdPolicySelector;
import com.adobe.mediacore.timeline.advertising.ContentResolver;
import com.adobe.mediacore.timeline.advertising.auditude.AuditudeResolver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.milevex.tvsdk.PlaylistServer;
import tv.milevex.tvsdk.player.CustomPlacementOpportunityDetector;

/**
 * Robolectric supplies the application context and the main looper that the tests advance in place
 * of real time.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAnalyticsProviderTest {
    /**
     * The server holds every playlist a test puts, and tearDown closes it.
     */
    private PlaylistServer server;
    private MediaPlayer player;
    private VideoAnalyticsProvider provider;
    /**
     * One settings object per test; withSettings wraps this same object, so a change made after
     * play still reaches what the provider reads.
     */
    private VideoAnalyticsMetadata settings;

    @Before
    public void setUp() throws Exception {
        server = new PlaylistServer();
        player = DefaultMediaPlayer.create(RuntimeEnvironment.getApplication());
        provider = new VideoAnalyticsProvider(RuntimeEnvironment.getApplication());
        // The provider is attached before any item is set, so it sees the first item's preparation
        // and every later replaceCurrentItem.
        provider.attachMediaPlayer(player);
        settings = new VideoAnalyticsMetadata();
        settings.trackingServer = "127.0.0.1";
        settings.channel = "news";
        settings.videoName = "Pilot";
        settings.videoId = "v1";
        settings.videoMetadata = Map.of("show", "S1");
    }

    @After
    public void tearDown() {
        server.close();
        // PSDKConfig's subscribed tags are global, so they are cleared here to keep one ad test's
        // cue-out subscription out of the next test.
        PSDKConfig.setSubscribedTags(null);
    }

    // Loads a 60 s VOD playlist (a 10 s cue-out at 30 s with ads on) and plays it.
    private void play(MetadataNode metadata, boolean ads) {
        // Each SEGMENT lasts 10 s: the later test's playlist of one SEGMENT plus an 8 s segment is
        // tracked with length 18.0. So the three segments before the cue-out end at 30 s, and the
        // six segments make 60 s of content.
        String media = server.put("/vod.m3u8", PlaylistServer.media(false, SEGMENT, SEGMENT, SEGMENT,
                "#EXT-X-CUE-OUT:DURATION=10", SEGMENT, SEGMENT, SEGMENT));
        String url = server.put("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\n" + media + "\n");
        if (ads) {
            // Subscribing to the cue-out tag has the player surface it, and the Auditude node and
            // the factory below supply the policy, resolver and detector the ad break goes
            // through.
            PSDKConfig.setSubscribedTags(new String[] {"#EXT-X-CUE-OUT"});
            metadata.setNode(DefaultMetadataKeys.AUDITUDE_METADATA_KEY.getValue(), new AuditudeSettings());
            player.registerAdClientFactory(new AdvertisingFactory() {
                // The list variants supply one resolver and one detector, and the single-object
                // variants return null.
                public AdPolicySelector createAdPolicySelector(MediaPlayerItem item) { return new DefaultAdPolicySelector(item); }
                public List<ContentResolver> createContentResolvers(MediaPlayerItem item) { return List.of(new AuditudeResolver()); }
                public ContentResolver createContentResolver(MediaPlayerItem item) { return null; }
                public List<PlacementOpportunityDetector> createOpportunityDetectors(MediaPlayerItem item) {
                    return List.of(new CustomPlacementOpportunityDetector(null));
                }
                public PlacementOpportunityDetector createOpportunityDetector(MediaPlayerItem item) { return null; }
            });
        }
        // The settings travel in the resource's metadata, which is the place
        // VideoAnalyticsPSDKPlayerUtils reads them from for each item.
        player.replaceCurrentItem(MediaResource.createFromUrl(url, metadata));
        player.prepareToPlay(0);
        player.play();
    }

    /**
     * A new node on each call gives every item its own metadata, while all of them share the one
     * settings object.
     */
    private MetadataNode withSettings() {
        MetadataNode metadata = new MetadataNode();
        metadata.setNode(VideoAnalyticsMetadata.VIDEO_ANALYTICS_METADATA_KEY, settings);
        return metadata;
    }

    /**
     * ShadowLog keeps messages in logging order until it is cleared, so the list holds every
     * heartbeat call since setUp or since the last clear.
     */
    private static List<String> heartbeat() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Heartbeat")) {
            calls.add(item.msg);
        }
        return calls;
    }

    // The heartbeat calls by name ("ChapterStart" for trackEvent ChapterStart), without their values.
    private static String events() {
        List<String> names = new ArrayList<>();
        for (String call : heartbeat()) {
            // For example, "trackEvent ChapterStart {name=a, ...} data={...}" becomes
            // "ChapterStart", and "trackEvent SeekComplete playhead=10.0 qos={...}" becomes
            // "SeekComplete". "trackError 3.102" matches neither pattern and keeps its code.
            names.add(call.replaceFirst("^trackEvent ", "").replaceAll(" (\\{|data=|playhead=|trackingServer=).*", ""));
        }
        return String.join(", ", names);
    }

    private static boolean tracked(String prefix) {
        // A prefix match lets an assertion stop before values it does not pin, such as the rest of
        // the qos map after the bitrate.
        return heartbeat().stream().anyMatch(call -> call.startsWith(prefix));
    }

    private static VideoAnalyticsChapterData chapter(String name, double start, double end) {
        // Start and end are seconds of content time, and setName turns a null name into "".
        VideoAnalyticsChapterData chapter = new VideoAnalyticsChapterData(start, end);
        chapter.setName(name);
        return chapter;
    }

    @Test
    public void tracksAPlayedVodWithChaptersAdsPauseAndSeek() {
        settings.chapterMetadata = Map.of("part", "p");
        settings.adMetadata = Map.of("campaign", "c");
        play(withSettings(), true);
        // 45 s covers the first chapter, the 10 s ad and about 5 s of chapter_2 before the pause.
        ShadowLooper.idleMainLooper(45, SECONDS);
        player.pause();
        // Local time is in milliseconds and excludes ads, so 10000 lands 10 s into chapter_1. That
        // skips chapter_2 and gives the playhead=10.0 that SeekComplete carries.
        player.seekToLocalTime(10000);
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        player.play();
        // 80 s is more than the 20 s left in chapter_1, the second pass through the 10 s ad and
        // the 30 s of chapter_2, so the item completes and the session ends.
        ShadowLooper.idleMainLooper(80, SECONDS);

        assertEquals("MediaHeartbeat, trackSessionStart, ChapterStart, BitrateChange, trackPlay, ChapterComplete, AdBreakStart, "
                + "AdStart, AdComplete, AdBreakComplete, ChapterStart, trackPause, SeekStart, ChapterSkip, SeekComplete, ChapterStart, "
                + "trackPlay, ChapterComplete, AdBreakStart, AdStart, AdComplete, AdBreakComplete, ChapterStart, ChapterComplete, "
                + "trackComplete, trackSessionEnd", events());
        assertTrue(tracked("trackSessionStart {name=Pilot, id=v1, length=60.0, streamType=vod} data={show=S1}"));
        assertTrue(tracked("trackEvent ChapterStart {name=chapter_2, position=2, length=30.0, startTime=30.0} data={part=p}"));
        assertTrue(tracked("trackEvent AdBreakStart {name=, position=1, startTime=30.0}"));
        assertTrue(tracked("trackEvent AdStart {name=, id=1, position=1, length=10.0} data={campaign=c}"));
        assertTrue(tracked("trackEvent SeekComplete playhead=10.0 qos={bitrate=800000"));
    }

    @Test
    public void customChaptersReplaceTheTimelinesAndStayOpenAcrossAnAd() {
        // The custom chapters are [0, 5) and [5, 60), so main is tracked with length 55.0 = 60 -
        // 5. Because main spans the ad at 30 s, no ChapterComplete or ChapterStart follows
        // AdBreakComplete.
        settings.chapters = List.of(chapter("intro", 0, 5), chapter("main", 5, 60));
        play(withSettings(), true);
        ShadowLooper.idleMainLooper(45, SECONDS);

        assertEquals("MediaHeartbeat, trackSessionStart, ChapterStart, BitrateChange, trackPlay, ChapterComplete, ChapterStart, "
                + "AdBreakStart, AdStart, AdComplete, AdBreakComplete", events());
        assertTrue(tracked("trackEvent ChapterStart {name=intro, position=1, length=5.0, startTime=0.0}"));
        assertTrue(tracked("trackEvent ChapterStart {name=main, position=2, length=55.0, startTime=5.0}"));
    }

    // A seek within the chapter closes nothing; one that lands just before the next chapter makes
    // that change a skip; one into another chapter skips the one it leaves at once.
    @Test
    public void aSeekClosesTheChapterItLeavesAsASkip() {
        settings.chapters = List.of(chapter("a", 0, 30), chapter("b", 30, 60));
        // Traced: the seek at 5 s to 10 s stays in a, and the seek at 15 s to 29.8 s also stays in
        // a. Play then crosses 30 s, which shows as ChapterSkip then ChapterStart of b. The seek
        // at about 34.8 s back to 20 s skips b before SeekComplete, and the last 15 s pass 30 s
        // again, giving ChapterComplete of a and ChapterStart of b.
        play(withSettings(), false);
        ShadowLooper.idleMainLooper(5, SECONDS);
        player.seekToLocalTime(10000);
        ShadowLooper.idleMainLooper(5, SECONDS);
        player.seekToLocalTime(29800);
        ShadowLooper.idleMainLooper(5, SECONDS);
        player.seekToLocalTime(20000);
        ShadowLooper.idleMainLooper(15, SECONDS);

        assertEquals("MediaHeartbeat, trackSessionStart, ChapterStart, BitrateChange, trackPlay, SeekStart, SeekComplete, trackPlay, "
                + "SeekStart, SeekComplete, trackPlay, ChapterSkip, ChapterStart, SeekStart, ChapterSkip, SeekComplete, trackPlay, "
                + "ChapterStart, ChapterComplete, ChapterStart", events());
    }

    @Test
    public void aLaterItemGetsItsOwnSessionChaptersAndPlayhead() {
        play(withSettings(), true);
        // 80 s outlasts the first item's 60 s of content plus its 10 s ad, and the clear keeps its
        // calls out of what tracked finds for the second item.
        ShadowLooper.idleMainLooper(80, SECONDS);
        ShadowLog.clear();
        String next = server.put("/next.m3u8", PlaylistServer.media(false, SEGMENT, "#EXTINF:8.0,\nsegment.ts"));
        player.replaceCurrentItem(MediaResource.createFromUrl(next, withSettings()));
        player.prepareToPlay(0);
        player.play();
        ShadowLooper.idleMainLooper(5, SECONDS);

        // getPlayheadTime gives -1.0 only without an item or a current time, so the new session
        // does not start from the first item's position. Its chapters restart at position 1.
        assertTrue(tracked("trackSessionStart {name=Pilot, id=v1, length=18.0, streamType=vod} data={show=S1} playhead=-1.0"));
        assertTrue(tracked("trackEvent ChapterStart {name=chapter_1, position=1, length=18.0, startTime=0.0}"));
    }

    @Test
    public void anErrorIsTrackedWithItsNestedCodes() {
        play(withSettings(), false);
        ShadowLooper.idleMainLooper(2, SECONDS);
        // The bad playlist carries no settings, yet the error and the session end are still
        // tracked on the session already running.
        player.replaceCurrentItem(MediaResource.createFromUrl(server.put("/bad.m3u8", "not a playlist"), new MetadataNode()));

        assertTrue(events().endsWith("trackPlay, trackError 3.102, trackSessionEnd"));
    }

    @Test
    public void detachEndsTheSessionAndStopsTracking() {
        play(withSettings(), false);
        ShadowLooper.idleMainLooper(2, SECONDS);
        provider.detachMediaPlayer();
        // The pause after the detach must log nothing, so trackSessionEnd stays the last call.
        player.pause();
        ShadowLooper.idleMainLooper(5, SECONDS);

        assertTrue(events().endsWith("trackPlay, trackSessionEnd"));
    }

    @Test
    public void withoutSettingsNoHeartbeatIsMade() {
        // Without the settings node not even the MediaHeartbeat call is logged, although pausing
        // and the 70 s that follow run past the end of the content.
        play(new MetadataNode(), false);
        ShadowLooper.idleMainLooper(5, SECONDS);
        player.pause();
        ShadowLooper.idleMainLooper(70, SECONDS);

        assertEquals(List.of(), heartbeat());
    }
}
