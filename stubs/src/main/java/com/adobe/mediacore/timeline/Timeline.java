// Stand-in for Adobe TVSDK's Timeline: the markers (ad breaks) of the current item, in order.
package com.adobe.mediacore.timeline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Timeline<T extends TimelineMarker> {
    private final List<T> markers;

    public Timeline(List<T> markers) {
        this.markers = new ArrayList<>(markers);
    }

    public Iterator<T> timelineMarkers() {
        return markers.iterator();
    }
}
