// Stand-in for Adobe TVSDK's TimelineMarker: a span of the timeline (ms, ads included).
package com.adobe.mediacore.timeline;

public interface TimelineMarker {
    long getTime();

    long getDuration();
}
