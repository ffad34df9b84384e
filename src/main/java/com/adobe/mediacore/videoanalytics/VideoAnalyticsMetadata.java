package com.adobe.mediacore.videoanalytics;

import com.adobe.mediacore.metadata.MetadataNode;

import java.util.List;
import java.util.Map;

/**
 * The heartbeat settings a caller puts in a MediaResource's metadata, as a node under
 * {@link #VIDEO_ANALYTICS_METADATA_KEY}. Without a tracking server and a channel no heartbeat
 * is made. Custom chapters, when given, replace the chapters built from the timeline; their
 * times are in seconds of content time (ads excluded).
 */
public class VideoAnalyticsMetadata extends MetadataNode
{
    public static final String VIDEO_ANALYTICS_METADATA_KEY = "video_analytics_metadata";

    public String trackingServer;
    public String channel;
    public String appVersion;
    public String playerName;
    public boolean useSSL;
    public boolean debugLogging;
    public boolean enableChapterTracking = true;

    public String videoName;
    public String videoId;
    public Map<String, String> videoMetadata;
    public Map<String, String> chapterMetadata;
    public Map<String, String> adMetadata;
    public List<VideoAnalyticsChapterData> chapters;
}
