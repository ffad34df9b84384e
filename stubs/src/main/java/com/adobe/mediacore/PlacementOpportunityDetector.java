// Stand-in for Adobe TVSDK's PlacementOpportunityDetector: finds ad placement opportunities in an
// item's timed metadata.
package com.adobe.mediacore;

import com.adobe.mediacore.metadata.Metadata;
import com.adobe.mediacore.metadata.TimedMetadata;
import com.adobe.mediacore.timeline.PlacementOpportunity;

import java.util.List;

public interface PlacementOpportunityDetector {
    List<PlacementOpportunity> process(List<TimedMetadata> timedMetadata, Metadata metadata);
}
