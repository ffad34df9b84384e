// Stand-in for Adobe TVSDK's AdPolicySelector: decides ad breaks for the player.
package com.adobe.mediacore.timeline.advertising;

import com.adobe.mediacore.metadata.AdBreakAsWatched;

import java.util.List;

public interface AdPolicySelector {
    AdBreakPolicy selectPolicyForAdBreak(AdPolicyInfo info);

    AdBreakAsWatched selectWatchedPolicyForAdBreak(AdPolicyInfo info);

    List<AdBreakPlacement> selectAdBreaksToPlay(AdPolicyInfo info);
}
