// Stand-in for Adobe TVSDK's AdBreak: ads at a content (local) time; its timeline time counts the
// breaks before it. The tag is its index among the item's breaks.
package com.adobe.mediacore.timeline.advertising;

import com.adobe.mediacore.timeline.TimelineMarker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdBreak implements TimelineMarker {
    public enum Type { PRE_ROLL, MID_ROLL, POST_ROLL }

    private final Type type;
    private final long localTime;
    private final List<Ad> ads;
    private long time;
    private String tag = "";
    private boolean watched;

    public AdBreak(Type type, long localTime, List<Ad> ads) {
        this.type = type;
        this.localTime = localTime;
        this.ads = new ArrayList<>(ads);
        this.time = localTime;
    }

    public Type getType() { return type; }

    public long getLocalTime() { return localTime; }

    @Override
    public long getTime() { return time; }

    public void setTime(long time) { this.time = time; }

    @Override
    public long getDuration() {
        long duration = 0;
        for (Ad ad : ads) {
            duration += ad.getDuration();
        }
        return duration;
    }

    public long size() { return ads.size(); }

    public Iterator<Ad> adsIterator() { return ads.iterator(); }

    public String getTag() { return tag; }

    public void setTag(String tag) { this.tag = tag; }

    public boolean isWatched() { return watched; }

    public void setWatched(boolean watched) { this.watched = watched; }

    @Override
    public String toString() {
        return type + " break " + tag + " at " + time + " (local " + localTime + ", " + getDuration() + " ms, " + ads.size() + " ads)";
    }
}
