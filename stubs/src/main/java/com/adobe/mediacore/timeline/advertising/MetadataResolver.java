// Stand-in for Adobe TVSDK's MetadataResolver (ads described in JSON metadata). No JSON ad
// description is ever set in this project, so it resolves no ads.
package com.adobe.mediacore.timeline.advertising;

import com.adobe.mediacore.MediaPlayerItem;
import com.adobe.mediacore.timeline.PlacementOpportunity;

public class MetadataResolver extends ContentResolver {
    @Override
    public AdBreak resolve(MediaPlayerItem item, PlacementOpportunity opportunity) {
        return null;
    }
}
