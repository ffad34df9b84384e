/*
 * Turns HLS cue-out timed metadata into mid-roll ad placement opportunities for the player's ad
 * pipeline. process walks the timed metadata list and keeps only entries that
 * isPlacementOpportunity accepts. For each of those, getAiringIdForTime searches the same list for
 * a CAID at the identical time, and createPlacementOpportunity builds the opportunity. Each
 * opportunity's custom parameters combine the cue's duration, the key/value pairs held in the
 * AuditudeParams given to the constructor, and the airing id when one is found.
 */
package tv.milevex.tvsdk.player;

import android.util.Log;

import com.adobe.mediacore.PlacementOpportunityDetector;
import com.adobe.mediacore.metadata.DefaultMetadataKeys;
import com.adobe.mediacore.metadata.Metadata;
import com.adobe.mediacore.metadata.MetadataNode;
import com.adobe.mediacore.metadata.TimedMetadata;
import com.adobe.mediacore.timeline.PlacementOpportunity;
import com.adobe.mediacore.timeline.advertising.PlacementInformation;
import com.adobe.mediacore.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class 
CustomPlacementOpportunityDetector
    implements PlacementOpportunityDetector
{
    private static final String TAG = CustomPlacementOpportunityDetector.class.getSimpleName();
    /**
     * Supplies the custom parameters copied into every opportunity this detector creates; it may
     * be null, in which case only the duration and airing id are set.
     */
    private AdobeTvsdkPlayer.AuditudeParams auditudeParams;

    public 
    CustomPlacementOpportunityDetector(AdobeTvsdkPlayer.AuditudeParams params)
    {
        Log.d(TAG, "Created custom placement opportunity detector");

        this.auditudeParams = params;
    }

    @Override
    public List<PlacementOpportunity>
    process(List<TimedMetadata> timedMetadata, Metadata metadata)
    {
        // The returned list keeps the input order and holds only entries that both pass the
        // cue-out test and yield a positive duration; an empty input gives an empty list.
        Log.d(TAG + "#process","Processing [" + timedMetadata.size() + "] timed metadata, in order to provide placement opportunities.");

        List<PlacementOpportunity> opportunities = new ArrayList<>();

        for (TimedMetadata data : timedMetadata)
        {
            if(isPlacementOpportunity(data))
            {
                // The airing id comes from any entry in the whole list sharing this cue's time,
                // not necessarily from the cue-out entry itself.
                String airingId = getAiringIdForTime(data.getTime(), timedMetadata);
                Log.d(TAG, "Airing id = " + airingId);

                PlacementOpportunity placementOpportunity = createPlacementOpportunity(data, airingId, metadata);
                if (placementOpportunity != null)
                {
                    Log.d(TAG + "#process", "Ad placement opportunity creation succeeded. " +
                            "opportunity time = " + data.getTime() + " opportunity name = " + data.getName() +
                            ", metadata: " + data.getMetadata() + "].");
                    Log.d(TAG + "#process", "Created new placement opportunity at time " 
                            + placementOpportunity.getPlacementInformation().getTime()/1000 
                            + ", with a duration of " 
                            + placementOpportunity.getPlacementInformation().getDuration()/1000 
                            + "sec.");

                    opportunities.add(placementOpportunity);
                }
                else
                {
                    // Opportunity creation failed.
                    Log.d(TAG + "#process", "Ad placement opportunity creation has failed. " +
                            "Probably has invalid metadata. " +
                            "opportunity time = " + data.getTime() + " opportunity name = " + data.getName() +
                            ", metadata: " + data.getMetadata() + "].");
                }
            }
            else
            {
                Log.d(TAG + "#process", "Not recognized as a placement opportunity. " +
                        "Probably has invalid metadata. " +
                        "opportunity time = " + data.getTime() + " opportunity name = " + data.getName() +
                        ", metadata: " + data.getMetadata() + "].");
            }
        }

        return opportunities;
    }

    protected boolean
    isPlacementOpportunity(TimedMetadata data)
    {
        Metadata metadata = data.getMetadata();

        // Only an exact, case-sensitive tag name with a DURATION key qualifies; metadata without
        // DURATION is rejected here, so createPlacementOpportunity never sees it.
        return data.getName().equals("#EXT-X-CUE-OUT") &&
                metadata != null &&
                metadata.containsKey("DURATION");
    }

    /**
     * Expects data to carry non-null metadata. Each opportunity gets its own metadata node, so
     * its custom parameters are not those of a later opportunity.
     */
    protected PlacementOpportunity
    createPlacementOpportunity(TimedMetadata data, String airingId, Metadata metadata)
    {
        long time = data.getTime();
        long duration = 0;

        Metadata cueOutMetadata = data.getMetadata();
        if (cueOutMetadata.containsKey("DURATION"))
        {
            // DURATION is read as seconds and scaled to milliseconds, e.g. "30" becomes 30000; a
            // value that parses to zero or less leads to the null return below.
            duration =
                    NumberUtils.parseNumber(cueOutMetadata.getValue("DURATION"), 0l)*1000;
        }

        if (duration > 0)
        {
            Log.d(TAG, "Creating placement opportunity at time " + time  + " with duration " + duration);

            //Grab the params from auditudeParams and put them in the custom parameters.
            MetadataNode customParams = new MetadataNode();
            // Converted back to whole seconds for this parameter, so 30000 ms is stored as "30".
            customParams.setValue("PSDK_AVAIL_DURATION", String.valueOf(duration/1000));
            // Map entries are copied after PSDK_AVAIL_DURATION, so a map key of the same name
            // replaces the computed value.
            if (auditudeParams != null && auditudeParams.customParametersMap != null)
            {
                Iterator<String> it = auditudeParams.customParametersMap.keySet().iterator();
                while (it.hasNext()){
                    String key = it.next();
                    String value = auditudeParams.customParametersMap.get(key);
                    customParams.setValue(key, value);
                }
            }
            Log.d(TAG, "_fw_ae=" + customParams.getValue("_fw_ae"));
            Log.d(TAG, "_fw_ar=" + customParams.getValue("_fw_ar"));
            if (airingId != null)
            {
                Log.d(TAG, "Creating placement opportunity with airing id " + airingId);
                // Set after the map copy, so a found airing id takes precedence over any ASSET_ID
                // supplied in the custom parameters.
                customParams.setValue("ASSET_ID", airingId);
            }
            MetadataNode opportunityMetadata = new MetadataNode();
            opportunityMetadata.setNode(DefaultMetadataKeys.CUSTOM_PARAMETERS.getValue(), customParams);

            // The opportunity id is the timed metadata's id as a string, and start time and
            // duration are both in milliseconds.
            return new PlacementOpportunity(String.valueOf(data.getId()),
                    new PlacementInformation(PlacementInformation.Type.MID_ROLL, time, duration),
                    opportunityMetadata);
        }
        else
        {
            Log.e(TAG, "Placement oppoortunity duration is <=0");
            return null;
        }
    }

    /**
     * Returns the CAID of the first entry whose time equals the given time exactly, or null when
     * none matches.
     */
    private String getAiringIdForTime(long time, List<TimedMetadata> timedMetadata)
    {
        for (TimedMetadata data : timedMetadata)
        {
            if (data.getTime() == time && data.getMetadata() != null && data.getMetadata().containsKey("CAID"))
            {
                String airingId = data.getMetadata().getValue("CAID");

                try
                {
                    // Decode airingId value to decimal.
                    long aidDecimal = Long.decode(airingId);
                    Log.d(TAG + "#getAiringIdForTime", "Decode airingId [" + airingId + "] to decimal value: " + aidDecimal + ".");

                    // Use the CAID in decimal format.
                    airingId = Long.toString(aidDecimal);
                }
                catch (NumberFormatException e)
                {
                    Log.d(TAG + "#getAiringIdForTime", "Unable to decode airingId [" + airingId + "]");
                }

                return airingId;
            }
        }

        return null;
    }
} // end custom placement opportunity detector class
