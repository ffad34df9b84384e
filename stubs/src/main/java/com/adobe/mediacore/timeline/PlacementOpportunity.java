// Stand-in for Adobe TVSDK's PlacementOpportunity: where an ad break may go, with its metadata.
package com.adobe.mediacore.timeline;

import com.adobe.mediacore.metadata.Metadata;
import com.adobe.mediacore.timeline.advertising.PlacementInformation;

public class PlacementOpportunity {
    private final PlacementInformation placement;
    private final Metadata metadata;

    public PlacementOpportunity(String id, PlacementInformation placement, Metadata metadata) {
        this.placement = placement;
        this.metadata = metadata;
    }

    public PlacementInformation getPlacementInformation() { return placement; }

    public Metadata getMetadata() { return metadata; }
}
