package com.adobe.mediacore.videoanalytics;

import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerItem;
import com.adobe.mediacore.metadata.Metadata;
import com.adobe.mediacore.metadata.MetadataNode;
import com.adobe.mediacore.timeline.advertising.Ad;
import com.adobe.mediacore.utils.TimeRange;

import java.util.List;
import java.util.Map;

/**
 * Reads the provider's settings from the current item and converts the player's times, which are
 * in milliseconds, to the seconds the heartbeat takes.
 */
public final class VideoAnalyticsPSDKPlayerUtils
{
    /**
     * Milliseconds per second. A double, so that dividing a player time keeps the fraction.
     */
    public static final double PSDK_TIME_SCALE = 1000.0;

    private VideoAnalyticsPSDKPlayerUtils()
    {
    }

    /**
     * The settings node the caller put in the item's resource metadata, or null.
     */
    public static VideoAnalyticsMetadata getVideoAnalyticsMetadata(MediaPlayerItem item)
    {
        Metadata metadata = (item != null && item.getResource() != null) ? item.getResource().getMetadata() : null;
        if (metadata instanceof MetadataNode)
        {
            MetadataNode node = ((MetadataNode) metadata).getNode(VideoAnalyticsMetadata.VIDEO_ANALYTICS_METADATA_KEY);
            if (node instanceof VideoAnalyticsMetadata)
            {
                return (VideoAnalyticsMetadata) node;
            }
        }
        return null;
    }

    public static String getHeartbeatTrackingServer(MediaPlayerItem item)
    {
        VideoAnalyticsMetadata settings = getVideoAnalyticsMetadata(item);
        return settings != null ? settings.trackingServer : null;
    }

    public static String getChannel(MediaPlayerItem item)
    {
        VideoAnalyticsMetadata settings = getVideoAnalyticsMetadata(item);
        return settings != null ? settings.channel : null;
    }

    public static String getAppVersion(MediaPlayerItem item)
    {
        VideoAnalyticsMetadata settings = getVideoAnalyticsMetadata(item);
        return settings != null ? settings.appVersion : null;
    }

    public static String getPlayerName(MediaPlayerItem item)
    {
        VideoAnalyticsMetadata settings = getVideoAnalyticsMetadata(item);
        return settings != null ? settings.playerName : null;
    }

    public static boolean getUseSSLSetting(MediaPlayerItem item)
    {
        VideoAnalyticsMetadata settings = getVideoAnalyticsMetadata(item);
        return settings != null && settings.useSSL;
    }

    public static boolean getDebugLoggingSetting(MediaPlayerItem item)
    {
        VideoAnalyticsMetadata settings = getVideoAnalyticsMetadata(item);
        return settings != null && settings.debugLogging;
    }

    public static boolean getChapterTrackingEnabled(MediaPlayerItem item)
    {
        VideoAnalyticsMetadata settings = getVideoAnalyticsMetadata(item);
        return settings != null && settings.enableChapterTracking;
    }

    /**
     * The video's name from the settings; an empty string when none is set.
     */
    public static String getVideoName(MediaPlayerItem item)
    {
        VideoAnalyticsMetadata settings = getVideoAnalyticsMetadata(item);
        return (settings != null && settings.videoName != null) ? settings.videoName : "";
    }

    /**
     * The video's id from the settings; an empty string when none is set.
     */
    public static String getVideoId(MediaPlayerItem item)
    {
        VideoAnalyticsMetadata settings = getVideoAnalyticsMetadata(item);
        return (settings != null && settings.videoId != null) ? settings.videoId : "";
    }

    public static Map<String, String> getVideoMetadata(MediaPlayerItem item)
    {
        VideoAnalyticsMetadata settings = getVideoAnalyticsMetadata(item);
        return settings != null ? settings.videoMetadata : null;
    }

    /**
     * The caller's chapter metadata, sent with every chapter start.
     */
    public static Map<String, String> getChapterMetadata(MediaPlayerItem item, VideoAnalyticsChapterData chapter)
    {
        VideoAnalyticsMetadata settings = getVideoAnalyticsMetadata(item);
        return settings != null ? settings.chapterMetadata : null;
    }

    /**
     * The caller's ad metadata, sent with every ad start.
     */
    public static Map<String, String> getAdMetadata(MediaPlayerItem item, Ad ad)
    {
        VideoAnalyticsMetadata settings = getVideoAnalyticsMetadata(item);
        return settings != null ? settings.adMetadata : null;
    }

    /**
     * The caller's custom chapters, or null when there are none and the timeline's are used.
     */
    public static List<VideoAnalyticsChapterData> getChapters(MediaPlayerItem item)
    {
        VideoAnalyticsMetadata settings = getVideoAnalyticsMetadata(item);
        return (settings != null && settings.chapters != null && !settings.chapters.isEmpty()) ? settings.chapters : null;
    }

    /**
     * The main asset's length in seconds without ads: the playback range in local time.
     */
    public static double getMainAssetDuration(MediaPlayer player)
    {
        TimeRange range = player.getPlaybackRange();
        if (range == null)
        {
            return 0.0;
        }
        long duration = player.convertToLocalTime(range.getEnd()) - player.convertToLocalTime(range.getBegin());
        return Math.max(0L, duration) / PSDK_TIME_SCALE;
    }

    /**
     * The playhead the heartbeat reads: the content position in seconds (local time, ads
     * excluded), or -1 when there is no item.
     */
    public static Double getPlayheadTime(Double currentTime, MediaPlayerItem item)
    {
        return (item != null && currentTime != null) ? currentTime : -1.0;
    }
}
