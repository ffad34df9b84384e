// Stand-in for Adobe TVSDK's ContentResolver: turns a placement opportunity into an ad break.
package com.adobe.mediacore.timeline.advertising;

import com.adobe.mediacore.MediaPlayerItem;
import com.adobe.mediacore.timeline.PlacementOpportunity;

public abstract class ContentResolver {
    public abstract AdBreak resolve(MediaPlayerItem item, PlacementOpportunity opportunity);
}
