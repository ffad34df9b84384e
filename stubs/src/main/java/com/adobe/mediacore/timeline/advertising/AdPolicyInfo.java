// Stand-in for Adobe TVSDK's AdPolicyInfo: the breaks in question and the playhead and seek target
// (timeline ms, ads included) that a policy decision is asked for.
package com.adobe.mediacore.timeline.advertising;

import java.util.List;

public class AdPolicyInfo {
    private final List<AdBreakPlacement> placements;
    private final long currentTime;
    private final long seekToTime;

    public AdPolicyInfo(List<AdBreakPlacement> placements, long currentTime, long seekToTime) {
        this.placements = placements;
        this.currentTime = currentTime;
        this.seekToTime = seekToTime;
    }

    public List<AdBreakPlacement> getAdBreakPlacements() { return placements; }

    public long getCurrentTime() { return currentTime; }

    public long getSeekToTime() { return seekToTime; }
}
