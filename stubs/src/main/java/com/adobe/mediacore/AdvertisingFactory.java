// Stand-in for Adobe TVSDK's AdvertisingFactory: what a client registers to supply the ad policy
// selector, content resolvers and placement opportunity detectors for an item.
package com.adobe.mediacore;

import com.adobe.mediacore.timeline.advertising.AdPolicySelector;
import com.adobe.mediacore.timeline.advertising.ContentResolver;

import java.util.List;

public interface AdvertisingFactory {
    AdPolicySelector createAdPolicySelector(MediaPlayerItem item);

    List<ContentResolver> createContentResolvers(MediaPlayerItem item);

    ContentResolver createContentResolver(MediaPlayerItem item);

    List<PlacementOpportunityDetector> createOpportunityDetectors(MediaPlayerItem item);

    PlacementOpportunityDetector createOpportunityDetector(MediaPlayerItem item);
}
