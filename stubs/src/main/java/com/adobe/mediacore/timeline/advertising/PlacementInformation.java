// Stand-in for Adobe TVSDK's PlacementInformation: type, time and duration (ms) of a placement.
package com.adobe.mediacore.timeline.advertising;

public class PlacementInformation {
    public enum Type { PRE_ROLL, MID_ROLL, POST_ROLL }

    private final Type type;
    private final long time;
    private final long duration;

    public PlacementInformation(Type type, long time, long duration) {
        this.type = type;
        this.time = time;
        this.duration = duration;
    }

    public Type getType() { return type; }

    public long getTime() { return time; }

    public long getDuration() { return duration; }
}
