// Stand-in for Adobe TVSDK's AdBreakPlacement: an ad break with its placement on the timeline.
package com.adobe.mediacore.timeline.advertising;

public class AdBreakPlacement {
    private final AdBreak adBreak;
    private final PlacementInformation placement;

    public AdBreakPlacement(AdBreak adBreak, PlacementInformation placement) {
        this.adBreak = adBreak;
        this.placement = placement;
    }

    public AdBreak getAdBreak() { return adBreak; }

    public PlacementInformation getPlacement() { return placement; }

    public long getTime() { return placement.getTime(); }

    public long getDuration() { return placement.getDuration(); }
}
