// Stand-in for Adobe TVSDK's AuditudeResolver and the Auditude ad server behind it: logs the ad
// request (settings, targeting and custom parameters, placement) and fills the opportunity with
// one ad of its duration.
package com.adobe.mediacore.timeline.advertising.auditude;

import android.util.Log;

import com.adobe.mediacore.MediaPlayerItem;
import com.adobe.mediacore.metadata.AuditudeSettings;
import com.adobe.mediacore.metadata.DefaultMetadataKeys;
import com.adobe.mediacore.metadata.Metadata;
import com.adobe.mediacore.metadata.MetadataNode;
import com.adobe.mediacore.timeline.PlacementOpportunity;
import com.adobe.mediacore.timeline.advertising.Ad;
import com.adobe.mediacore.timeline.advertising.AdBreak;
import com.adobe.mediacore.timeline.advertising.ContentResolver;
import com.adobe.mediacore.timeline.advertising.PlacementInformation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuditudeResolver extends ContentResolver {
    private long nextAdId = 1;

    @Override
    public AdBreak resolve(MediaPlayerItem item, PlacementOpportunity opportunity) {
        AuditudeSettings settings = (AuditudeSettings) ((MetadataNode) item.getResource().getMetadata())
                .getNode(DefaultMetadataKeys.AUDITUDE_METADATA_KEY.getValue());
        Map<String, String> custom = new LinkedHashMap<>();
        copy(settings.getCustomParameters(), custom);
        if (opportunity.getMetadata() instanceof MetadataNode) {
            copy(((MetadataNode) opportunity.getMetadata()).getNode(DefaultMetadataKeys.CUSTOM_PARAMETERS.getValue()), custom);
        }
        PlacementInformation placement = opportunity.getPlacementInformation();
        Log.i("TVSDK", "ad request " + settings + " custom=" + custom + " placement=" + placement.getType()
                + " time=" + placement.getTime() + " duration=" + placement.getDuration());
        // Unlike the real AuditudeResolver, which asks the ad server for ads, this stub sends no
        // request and makes up one ad per opportunity, numbered 1, 2, 3 and so on for each
        // resolver instance.
        Ad ad = new Ad(nextAdId++, placement.getDuration());
        return new AdBreak(AdBreak.Type.valueOf(placement.getType().name()), placement.getTime(), Collections.singletonList(ad));
    }

    private static void copy(Metadata from, Map<String, String> to) {
        if (from != null) {
            for (String key : from.keySet()) {
                to.put(key, from.getValue(key));
            }
        }
    }
}
