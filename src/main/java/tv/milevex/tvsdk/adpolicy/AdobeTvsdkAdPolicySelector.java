package tv.milevex.tvsdk.adpolicy;

import android.util.Log;

import com.adobe.mediacore.DefaultAdPolicySelector;
import com.adobe.mediacore.MediaPlayerItem;
import com.adobe.mediacore.metadata.AdBreakAsWatched;
import com.adobe.mediacore.timeline.advertising.AdBreakPlacement;
import com.adobe.mediacore.timeline.advertising.AdBreakPolicy;
import com.adobe.mediacore.timeline.advertising.AdPolicyInfo;
import com.adobe.mediacore.timeline.advertising.PlacementInformation;

import java.util.ArrayList;
import java.util.List;

//--------------------------------------------------------------------------------------------------
//
// Controls if ads are played
// Can be used to skip an ad break if it has been watched once already
// Can be used to skip ad breaks for a number of seconds after an ad break was watched (forgiveness)
// Can be used to play an ad break after seeking only if the seek target is within a number of seconds after it (trap)
//
//--------------------------------------------------------------------------------------------------
public class AdobeTvsdkAdPolicySelector extends DefaultAdPolicySelector
{
	public AdobeTvsdkAdPolicySelector(MediaPlayerItem item)
	{
		super(item);
		Log.d(TAG, "Creating AdobeTvsdkAdPolicySelector");
	}

	
	//
	// Return what policy to use for an ad break
	//
	@Override
	public AdBreakPolicy selectPolicyForAdBreak(AdPolicyInfo adInfo)
	{
		// Every early return below hands back this default, so disabled ads or an unusable
		// placement list both mean SKIP.
		AdBreakPolicy adPolicy = AdBreakPolicy.SKIP;

		//
		// If ads are disabled, don't play this ad
		//
		if (s_bPlayAdBreaks == false)
		{
			Log.d(TAG, "selectPolicyForAdBreak - skipping ad break");
			return adPolicy;
		}


		//
		// Get the ad breaks
		//
		List<AdBreakPlacement> arrAdBreakPlacements = adInfo.getAdBreakPlacements();
		// A null or empty placement list leaves nothing to judge, so the break is skipped.
		if (arrAdBreakPlacements == null || arrAdBreakPlacements.size() <= 0)
		{
			return adPolicy;
		}
		

		// Only the first placement is judged. Any further placements in the list do not affect the
		// policy.
		AdBreakPlacement adBreakPlacement = arrAdBreakPlacements.get(0);


		//
		// Not a pre-roll ad break (or no placement information): play it
		//
		if (adBreakPlacement.getPlacement() == null || adBreakPlacement.getPlacement().getType().equals(PlacementInformation.Type.PRE_ROLL) == false)
		{
			// A missing placement counts as not pre-roll, so such a break plays, subject to the
			// forgiveness check below.
			Log.d(TAG, "selectPolicyForAdBreak - playing ad break (" + (adBreakPlacement.getPlacement() != null ? adBreakPlacement.getPlacement().getType() : null) + ")");
			if (s_bSkipAfterWatched)
			{
				// With skip-after-watched on, the break is asked to be removed after it plays
				// instead of being kept for replay.
				adPolicy = AdBreakPolicy.REMOVE_AFTER_PLAY;
			}
			else
			{
				adPolicy = AdBreakPolicy.PLAY;
			}
		}
		

		//
		// This is the pre-roll ad break and will be played only if enabled
		//
		else if (s_bPlayPreRoll)
		{
			Log.d(TAG, "selectPolicyForAdBreak - playing pre-roll ad break");
			if (s_bSkipAfterWatched)
			{
				adPolicy = AdBreakPolicy.REMOVE_AFTER_PLAY;
			}
			else
			{
				adPolicy = AdBreakPolicy.PLAY;
			}
		}
		

		//
		// Skip the pre-roll ad break if the pre-roll ad break is disabled
		//
		else
		{
			Log.d(TAG, "selectPolicyForAdBreak - skipping pre-roll ad break");
			adPolicy = AdBreakPolicy.SKIP;
		}
		
		
		//
		// Disable ads if we are in the ad forgiveness period (only 1 ad allowed per X seconds)
		//
		if (adPolicy != AdBreakPolicy.SKIP)
		{
			// Forgiveness overrides both the pre-roll and the other choices. It is checked only
			// when the break would otherwise play.
			if (IsInAdForgivenessPeriod())
			{
				adPolicy = AdBreakPolicy.SKIP;
				Log.d(TAG, "selectPolicyForAdBreak - skipping ad since in ad forgiveness period");
			}
		}


		return adPolicy;
	}

	

	//
	// Mark the ad break as watched when it ends only if watched ad breaks are skipped
	//
	@Override
	public AdBreakAsWatched selectWatchedPolicyForAdBreak(AdPolicyInfo adInfo)
	{
		Log.d(TAG, "selectWatchedPolicyForAdBreak " + adInfo.getCurrentTime());
		// Watched marking follows the same flag as REMOVE_AFTER_PLAY. The isWatched check on the
		// seek path is also gated by this flag.
		return s_bSkipAfterWatched ? AdBreakAsWatched.AD_BREAK_AS_WATCHED_ON_END : AdBreakAsWatched.AD_BREAK_AS_WATCHED_NEVER;
	}

	

	//
	// Called when seeking. Should the ad break be added on the play list
	//
	@Override
	public List<AdBreakPlacement> selectAdBreaksToPlay(AdPolicyInfo adInfo)
	{
		// Null, not an empty list, is returned whenever no break should be added: ads disabled,
		// seeking back, no placement, or any check below failing.
		List<AdBreakPlacement> arrAdBreaks = null;


		//
		// Skip this if ad breaks are disabled
		//
		if (s_bPlayAdBreaks == false)
		{
			return arrAdBreaks;
		}


		//
		// Use the last ad break placement when seeking ahead
		//
		List<AdBreakPlacement> arrAdBreakPlacements = adInfo.getAdBreakPlacements();
		if (arrAdBreakPlacements != null)
		{
			int nAdBreakCount = arrAdBreakPlacements.size();
			// A seek to the current time counts as seeking ahead. Only the last placement in the
			// list is judged.
			if (nAdBreakCount > 0 && adInfo.getCurrentTime() <= adInfo.getSeekToTime())
			{
				AdBreakPlacement adBreakPlacement = arrAdBreakPlacements.get(nAdBreakCount - 1);


				//
				// Skip this if there is no placement information
				//
				if (adBreakPlacement.getPlacement() == null)
				{
					return arrAdBreaks;
				}


				//
				// Don't return the ad break if it is the preroll and playing pre roll ads is disabled
				//
				boolean bIsPreRollBreak = adBreakPlacement.getPlacement().getType().equals(PlacementInformation.Type.PRE_ROLL);
				// The checks run in this order and the first match wins: pre-roll disabled,
				// already watched, forgiveness, then trap.
				if (bIsPreRollBreak && s_bPlayPreRoll == false)
				{
					Log.d(TAG, "selectAdBreaksToPlay - seek ahead, skipping pre-roll");
				}
				

				//
				// Don't return the ad break if it has already been watched
				//
				else if (adBreakPlacement.getAdBreak().isWatched() && s_bSkipAfterWatched)
				{
					Log.d(TAG, "selectAdBreaksToPlay - seek ahead, " + adBreakPlacement.getPlacement().getType() + " ad break not added since it has been watched");
				}
				


				//
				// Disable ads if we are in the ad forgiveness period (only 1 ad allowed per X seconds)
				//
				else if (IsInAdForgivenessPeriod())
				{
					Log.d(TAG, "selectAdBreaksToPlay - seek ahead, skipping ad break since within ad forgiveness period");
				}
				
				
				//
				// Disable ads if we are outside the trap period (allow only X seconds after ad break)
				//
				else if (IsInTrapPeriod(adBreakPlacement, adInfo.getSeekToTime()) == false)
				{
					Log.d(TAG, "selectAdBreaksToPlay - seek ahead, skipping ad break since outside of trap duration");
				}


				//
				// Add the ad break for playing
				//
				else
				{
					Log.d(TAG, "selectAdBreaksToPlay - seek ahead, playing " + adBreakPlacement.getPlacement().getType() + " since inside trap duration");
					arrAdBreaks = new ArrayList<AdBreakPlacement>();
					arrAdBreaks.add(adBreakPlacement);
				}
			}
			else if (nAdBreakCount > 0 && adInfo.getCurrentTime() > adInfo.getSeekToTime())
			{
				Log.d(TAG, "selectAdBreaksToPlay - seek back, do not add ad breaks");
			}
		}
		
		return arrAdBreaks;
	}
	
	
	//
	// Enable/disable the ad break that occurs at the beginning of the stream
	//
	public static void SetPlayPreRoll(boolean bPlayPreRoll)
	{
		s_bPlayPreRoll = bPlayPreRoll;
		Log.d(TAG, "SetPlayPreRoll - pre-roll ad break will be " + (s_bPlayPreRoll ? "played" : "skipped"));
	}

	
	//
	// Enable/disable skipping ad breaks that have been watched
	//
	public static void SetSkipAfterWatched(boolean bSkipAfterWatched)
	{
		s_bSkipAfterWatched = bSkipAfterWatched;
		Log.d(TAG, "SetSkipAfterWatched - ad break will be " + (s_bSkipAfterWatched ? "played" : "skipped"));
	}
	
	

	//
	// Set the last time the ad break was watched and allow only 1 ad break per x secs
	//
	public static void SetLastAdBreakWatchedTime()
	{
		// This is whole seconds since the epoch, the unit IsInAdForgivenessPeriod compares
		// against. On the first call the logged difference is the full epoch seconds, because the
		// stored time starts at 0.
		long nWatchedTimeSec = System.currentTimeMillis()/1000L;
		Log.d(TAG, "SetLastAdBreakWatchedTime -  " + (nWatchedTimeSec - s_nLastAdBreakWatchedSec) + " secs");
		s_nLastAdBreakWatchedSec = nWatchedTimeSec;
	}
	

	//
	// Set the period where only 1 ad break can be played per x secs
	//
	public static void SetAdForgivenessSec(int nAdForgivenessSec)
	{
		s_nAdForgivenessSec = nAdForgivenessSec;
		Log.d(TAG, "SetAdForgivenessSec -  " + s_nAdForgivenessSec + " secs");
	}

	
	//
	// Set how many secs after an ad break a seek may land and still play that ad break
	//
	public static void SetTrapDurationSec(int nAdTrapDurationSec)
	{
		s_nAdTrapDurationSec = nAdTrapDurationSec;
		Log.d(TAG, "SetTrapDurationSec -  " + s_nAdTrapDurationSec + " secs");
	}
	
	

	//
	// True if the last ad break was watched no more than the forgiveness period ago
	//
	private boolean IsInAdForgivenessPeriod()
	{
		boolean bInAdForgivenessPeriod = false;
		long nOurTimeSeconds = System.currentTimeMillis()/1000L;
		// The bound is inclusive. Watched at 1000 s, now 1030 s, with forgiveness 30 gives 30 <=
		// 30, so it is still in the period. While the stored time is 0 the difference is the full
		// epoch seconds, so no period applies until a watch time is set.
		long nDifferenceSec = nOurTimeSeconds - s_nLastAdBreakWatchedSec;
		Log.d(TAG, "IsInAdForgivenessPeriod - difference = " + nDifferenceSec + " secs for period " + s_nAdForgivenessSec + " secs");
		if (nDifferenceSec <= s_nAdForgivenessSec)
		{
			bInAdForgivenessPeriod = true;
		}
		
		return bInAdForgivenessPeriod;
	}
	
	
	
	//
	// True if the seek target is less than the trap duration after the end of the ad break
	//
	private boolean IsInTrapPeriod(AdBreakPlacement adBreakPlacement, long nSeekToTimeMilliSec)
	{
		boolean bInTrapPeriod = false;
		
		// All three values are truncated to whole seconds before subtracting. For example, a seek
		// to 95500 ms with a break at 60000 ms lasting 30000 ms gives 95 - (60 + 30) = 5, which is
		// inside a trap of 10.
		long nSeekToTimeSec = nSeekToTimeMilliSec/1000L;
		long nAdBreakDuration = adBreakPlacement.getDuration()/1000L;
		long nAdBreakStartTime = adBreakPlacement.getTime()/1000L;
		long nTimeAfterAdBreakSec = nSeekToTimeSec - (nAdBreakStartTime + nAdBreakDuration);
		Log.d(TAG, "IsInTrapPeriod - seekToTimeSec = " + nSeekToTimeSec + " adBreakDuration = " + nAdBreakDuration + " adBreakStartTime = " + nAdBreakStartTime + " nTimeAfterAdBreakSec = " + nTimeAfterAdBreakSec + " for period " + s_nAdTrapDurationSec + " secs");
		// The bound is strict: a difference equal to the trap duration is outside. A seek that
		// lands before the break ends gives a negative difference and is always inside. With the
		// default trap of 0, only such seeks qualify.
		if (nTimeAfterAdBreakSec < s_nAdTrapDurationSec)
		{
			bInTrapPeriod = true;
		}
				
		return bInTrapPeriod;
	}
	



	/**
	 * All settings below are static, so every selector instance shares them, and each setter
	 * changes the later decisions of all instances.
	 */
	private static final String TAG = "AdobeTvsdkAdPolicySelector";

	//
	// Play ads or not
	//
	private static boolean s_bPlayAdBreaks = true;
	
	
	//
	// Enables or disables the pre-roll ad break
	//
	private static boolean s_bPlayPreRoll = false;

	
	//
	// If true, any ad break that was watched once will be skipped
	//
	private static boolean s_bSkipAfterWatched = false;

	
	//
	// Last time an ad break was watched and the period after it in which ad breaks are skipped
	//
	private static long s_nLastAdBreakWatchedSec = 0;
	/**
	 * With forgiveness 0, only a query in the same second as SetLastAdBreakWatchedTime, or
	 * earlier, falls in the period.
	 */
	private static int s_nAdForgivenessSec = 0;	

	//
	// After seeking, an ad break is played only if the seek target is within this many secs after it
	//
	private static int s_nAdTrapDurationSec = 0;
	
}
