// Stand-in for Adobe TVSDK's DefaultAdPolicySelector: plays every break, marks it watched at its
// end, and on a forward seek plays the last unwatched break passed over.
package com.adobe.mediacore;

import com.adobe.mediacore.metadata.AdBreakAsWatched;
import com.adobe.mediacore.timeline.advertising.AdBreakPlacement;
import com.adobe.mediacore.timeline.advertising.AdBreakPolicy;
import com.adobe.mediacore.timeline.advertising.AdPolicyInfo;
import com.adobe.mediacore.timeline.advertising.AdPolicySelector;

import java.util.Collections;
import java.util.List;

public class DefaultAdPolicySelector implements AdPolicySelector {
    public DefaultAdPolicySelector(MediaPlayerItem item) {
    }

    @Override
    public AdBreakPolicy selectPolicyForAdBreak(AdPolicyInfo info) {
        return AdBreakPolicy.PLAY;
    }

    @Override
    public AdBreakAsWatched selectWatchedPolicyForAdBreak(AdPolicyInfo info) {
        return AdBreakAsWatched.AD_BREAK_AS_WATCHED_ON_END;
    }

    @Override
    public List<AdBreakPlacement> selectAdBreaksToPlay(AdPolicyInfo info) {
        List<AdBreakPlacement> passed = info.getAdBreakPlacements();
        if (info.getSeekToTime() < info.getCurrentTime() || passed.isEmpty()) {
            return null;
        }
        AdBreakPlacement last = passed.get(passed.size() - 1);
        return last.getAdBreak().isWatched() ? null : Collections.singletonList(last);
    }
}
