// Stand-in for Adobe TVSDK's Ad: one ad of an ad break, its id and duration (ms).
package com.adobe.mediacore.timeline.advertising;

public class Ad {
    private final long id;
    private final long duration;

    public Ad(long id, long duration) {
        this.id = id;
        this.duration = duration;
    }

    public long getId() { return id; }

    public long getDuration() { return duration; }

    @Override
    public String toString() {
        return "Ad " + id + " (" + duration + " ms)";
    }
}
