/*
 * Bridges a native playback engine to the media library's MediaPlayer, the ad framework and
 * MediaHeartbeat analytics. The constructor builds the player on the UI thread and registers six
 * listeners. Native code then drives it through the underscore methods, which mostly post their
 * work to the UI thread. The listeners turn player, QoS, ad, DRM and timed-metadata events into
 * native callbacks keyed by nativePointer, and into heartbeat events. A typical run is
 * _prepareVideo, then INITIALIZED (heartbeat session and prepareToPlay), then PREPARED (ABR,
 * buffering and track lists), then buffer completion starting play; _stop resets the player for
 * the next item and _cleanup releases it. Ad-break flags, seek positions, the cached current time
 * and chapter markers are shared between the listeners and the native-facing methods.
 */
package tv.milevex.tvsdk.player;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.adobe.ave.drm.DRMManager;
import com.adobe.ave.drm.DRMOperationCompleteCallback;
import com.adobe.ave.drm.DRMOperationErrorCallback;
import com.adobe.mediacore.ABRControlParameters;
import com.adobe.mediacore.AdvertisingFactory;
import com.adobe.mediacore.BufferControlParameters;
import com.adobe.mediacore.DRMMetadataInfo;
import com.adobe.mediacore.DefaultMediaPlayer;
import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerItem;
import com.adobe.mediacore.MediaPlayerNotification;
import com.adobe.mediacore.MediaResource;
import com.adobe.mediacore.PSDKConfig;
import com.adobe.mediacore.PlacementOpportunityDetector;
import com.adobe.mediacore.TextFormat;
import com.adobe.mediacore.TextFormatBuilder;
import com.adobe.mediacore.Version;
import com.adobe.mediacore.info.AudioTrack;
import com.adobe.mediacore.info.ClosedCaptionsTrack;
import com.adobe.mediacore.info.Profile;
import com.adobe.mediacore.metadata.AdSignalingMode;
import com.adobe.mediacore.metadata.AuditudeSettings;
import com.adobe.mediacore.metadata.DefaultMetadataKeys;
import com.adobe.mediacore.metadata.Metadata;
import com.adobe.mediacore.metadata.MetadataNode;
import com.adobe.mediacore.metadata.TimedMetadata;
import com.adobe.mediacore.qos.DeviceInformation;
import com.adobe.mediacore.qos.LoadInfo;
import com.adobe.mediacore.qos.PlaybackInformation;
import com.adobe.mediacore.qos.QOSProvider;
import com.adobe.mediacore.timeline.Timeline;
import com.adobe.mediacore.timeline.TimelineMarker;
import com.adobe.mediacore.timeline.advertising.Ad;
import com.adobe.mediacore.timeline.advertising.AdBreak;
import com.adobe.mediacore.timeline.advertising.AdClick;
import com.adobe.mediacore.timeline.advertising.AdPolicySelector;
import com.adobe.mediacore.timeline.advertising.ContentResolver;
import com.adobe.mediacore.timeline.advertising.MetadataResolver;
import com.adobe.mediacore.timeline.advertising.auditude.AuditudeResolver;
import com.adobe.mediacore.utils.TimeRange;
import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.adobe.primetime.va.simple.MediaHeartbeatConfig;
import com.adobe.primetime.va.simple.MediaObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.milevex.tvsdk.adpolicy.AdobeTvsdkAdPolicySelector;
import tv.milevex.youiengine.CYIActivity;

public class AdobeTvsdkPlayer implements MediaHeartbeat.MediaHeartbeatDelegate {
    /**
     * Fallback returned by _getAdvertisingId when the limit_ad_tracking setting read there is
     * anything other than 0.
     */
    static final private String EMPTY_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000";
    static final VideoType videoTypeValues[] = VideoType.values();
    /**
     * Lookup table for bytesToHex, indexed by a 4-bit nibble in the range 0 to 15.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Divisor that turns milliseconds into seconds; with integer operands the result truncates, so
     * 2999 ms becomes 2.
     */
    private static final long SEC2MSEC = 1000;
    /**
     * VerifyStillInAdBreak treats a non-live ad break as over once this many distinct local times
     * have been recorded since the break started.
     */
    private static final int LOCAL_TIMES_WINDOW_SIZE = 10;
    private static final long END_OF_VIDEO_SEEK_THRESHOLD = 2000;

    private static final String TAG = "AdobeTvsdkPlayer";

    /**
     * Key names looked up in a warning's metadata by onOperationFailed; only the NETWORK_DOWN /
     * "44" pair below triggers a native error, and only while buffering.
     */
    private static final String NATIVE_ERROR_NAME_KEY = "NATIVE_ERROR_NAME";
    private static final String NATIVE_ERROR_CODE_KEY = "NATIVE_ERROR_CODE";
    private static final String NETWORK_DOWN_ERROR_NAME = "NETWORK_DOWN";
    private static final String NETWORK_DOWN_ERROR_CODE = "44";

    /**
     * Created once on the UI thread by the constructor's runnable and set to null by _cleanup, so
     * it is null until that runnable has run; most uses are inside runOnUiThread for that reason.
     */
    private MediaPlayer mediaPlayer;
    private QOSProvider mediaQosProvider;
    private DeviceInformation deviceInfo;
    /**
     * Starts as the player's own defaults, captured in the constructor, and is replaced by
     * _setupBufferingParameters; applied at PREPARED unless the item is shorter than its play
     * buffer time.
     */
    private BufferControlParameters initialBufferingParams;
    /**
     * Arguments follow createDual's order as used in _setupBufferingParameters: an initial buffer
     * time of 1 and a play buffer time of 6000 ms.
     */
    private BufferControlParameters shortVideoBufferingParams = BufferControlParameters.createDual(1, 6000);    // use this when the actual video is shorter than buffer play time
    private AdvertisingFactory advertisingFactory = null;
    /**
     * Raw list of Long local times sampled while an ad break is active; cleared at each break
     * start, and its size decides when a non-live break is treated as finished.
     */
    private LinkedList m_lLocalTimesMs = new LinkedList();
    /**
     * Width divided by height of the video, about 1.778 by default, replaced in onSizeAvailable;
     * setPlayerRectangle scales the view from it.
     */
    private float videoAspectRatio = 16.0f / 9.0f;
    /**
     * Registered by _prepareVideo and removed by _stop, so the video views are detached on
     * activity pause and reattached on resume only while an item is loaded.
     */
    private CYILifecycleListener lifecycleListener = new CYILifecycleListener();
    private CYIActivity activity;
    private FrameLayout playerFrame;
    /**
     * Created by the constructor's UI runnable; holds playerFrame and is itself added to the
     * activity's main layout by createAndAttachSurface.
     */
    private AbsoluteLayout videoPositionParent;
    /**
     * mediaDuration is the local content duration reported to native code; fetchAdBreaks later
     * recomputes it as the playback range minus the total ad duration.
     */
    private long mediaDuration = 0;
    /**
     * totalDuration is the whole playback range including ad breaks, set on the UI thread at
     * PREPARED.
     */
    private long totalDuration = 0;
    /**
     * Set by _seek: the requested target in local milliseconds, reported to native code at seek
     * start and returned by _getCurrentTime while seeking.
     */
    private long seekToPositionMs = 0;
    /**
     * Raw local time when the last seek was requested; sent as the "from" position at both seek
     * start and seek completion.
     */
    private long seekFromPositionMs = 0;
    /**
     * Player time at which the current ad break began, used by _getCurrentTime to report time
     * relative to the break; lowered if the player reports an earlier time.
     */
    private long m_nAdBreakTimeOffsetMs = 0;
    private boolean isSeeking = false;
    /**
     * Set by _setupAuditude and consumed by the next _prepareVideo, so ad settings apply to
     * exactly one loaded item.
     */
    private boolean isAuditudeReady = false;

    /**
     * Offset passed to prepareToPlay for non-live items when the player reaches INITIALIZED.
     */
    private int mediaStartTimeMS = 0;
    private List<Object> scteSegmentationDescriptors;
    private String mediaURL = "";
    private String mediaDRMToken = "";
    private String m_sMediaId = "";
    /**
     * True only when _setupAdPolicy allows both fast-forward and rewind; otherwise _seek ignores
     * requests made during an ad break.
     */
    private boolean m_bAllowSeekDuringAdBreak = false;
    /**
     * Set at onAdBreakStart and cleared by NotifyAdBreakCompleted or onAdBreakSkipped; while set,
     * _getCurrentTime reports break-relative time and chapter tracking pauses.
     */
    private boolean m_bIsInAdBreak = false;
    /**
     * Reset per _prepareVideo and set when a custom tag of TYPE CLOSED-CAPTIONS arrives; after
     * that, track updates tell native code that availability has already been reported.
     */
    private boolean m_bCCAvailableMsgSent = false;
    /**
     * A fresh node per _prepareVideo; when Auditude is configured it carries the Auditude
     * settings, which the ad factory's resolvers look for by key.
     */
    private MetadataNode metaData;
    private AuditudeSettings auditudeSettings;
    /**
     * When true, createAndAttachSurface also adds the player's custom ad view over the video view.
     */
    private boolean m_bIsCustomAdSupported = false;

    /**
     * Ordinal of the AdBreak.Type of the most recent break, used when _getCurrentTime forces a
     * stuck break to complete.
     */
    private int m_nCurrentAdBreakType = AdBreak.Type.PRE_ROLL.ordinal();
    /**
     * Sum in milliseconds of the ads already completed in the current break, so break progress
     * keeps counting up across ads; reset at each break start.
     */
    private long m_nAdBreakCompletionMs = 0;
    /**
     * Break duration and start time in whole seconds, truncated by SEC2MSEC; the live check in
     * VerifyStillInAdBreak compares local time against their sum.
     */
    private long m_nAdBreakDurationSec = 0;
    private long m_nAdBreakStartTimeSec = 0;
    /**
     * Spacing in seconds between chapter markers built in setupHeartbeat; 0 creates no chapters,
     * and negative inputs are clamped to 0 by _setChapterHeartbeatRate.
     */
    private int m_nChapterHbRateSec = 5;

    /**
     * Last value computed by _getCurrentTime, in milliseconds; getCurrentPlaybackTime,
     * checkChapterTime and the CHAPTER_START event all read this cache rather than the player.
     */
    private long m_nCurrentTime = 0;

    /**
     * Volume as a percentage set by _setVolume; _mute(false) restores it.
     */
    private int m_nCurrentVolume = 0;

    private boolean m_bIsMuted = false;

    /**
     * Handle received from native code and passed back unchanged as the first argument of every
     * native callback.
     */
    private long nativePointer;

    /**
     * A single instance filled in place by _getQoSMetrics and returned to callers; the profile
     * change count is bumped by the playback listener and reset per _prepareVideo.
     */
    QoSMetrics m_QoSMetrics = new QoSMetrics();

    /**
     * Last requested scaling policy and rectangle; onSizeAvailable resets the rectangle to the
     * full player frame.
     */
    private VideoScalingPolicy m_scalingPolicy = VideoScalingPolicy.SCALE_FIT;
    private int m_rectangleX = 0;
    private int m_rectangleY = 0;
    private int m_rectangleW = 0;
    private int m_rectangleH = 0;

    private HeartbeatParams m_HeartbeatParams = new HeartbeatParams();
    private AuditudeParams m_AuditudeParams = new AuditudeParams();
    /**
     * Null until _setupAbrParameters runs; while null, PREPARED leaves the player's ABR settings
     * as they are.
     */
    private AdaptiveBitRateParams m_AbrParams = null;

    /**
     * Non-null only between setupHeartbeat (when a tracking server is configured) and
     * stopHeartbeat; every trackHeartbeat method does nothing while it is null.
     */
    private MediaHeartbeat _heartbeat;
    /**
     * Tags from the last _prepareVideo; timed metadata whose name is in this list is forwarded to
     * native code.
     */
    private List<String> m_CustomHLSTagList;
    /**
     * Chapter boundaries in seconds, ascending; chapterMarkerIndex points at the next boundary to
     * cross and is -1 once a seek lands past the last one.
     */
    private ArrayList<Double> chapterMarkers;
    private int chapterMarkerIndex;
    /**
     * Chapter variables go with every ChapterStart; the video map is handed to the session start,
     * after the standard a.media keys are moved out of it.
     */
    private HashMap<String, String> heartbeatChapterVideoVariablesMap = new HashMap<String, String>();
    private HashMap<String, String> heartbeatVideoVariablesMap = new HashMap<String, String>();

    private Handler mainHandler;

    /**
     * Caption style accumulated by _setCCTextStyle; _resetCCTextStyle rebuilds it with the same
     * arguments, so the two must be changed together.
     */
    private TextFormatBuilder textFormatBuilder = new TextFormatBuilder(
            TextFormat.Font.DEFAULT,
            TextFormat.Size.DEFAULT,
            TextFormat.FontEdge.DEFAULT,
            TextFormat.Color.DEFAULT,
            TextFormat.Color.DEFAULT,
            TextFormat.Color.DEFAULT,
            TextFormat.Color.DEFAULT,
            -1, -1, -1, "7.5%"
    );
    /**
     * Last status set by the listeners; onOperationFailed checks it for BUFFER_START before
     * reporting a network error.
     */
    private PlayerStatus m_ePlayerStatus = PlayerStatus.IDLE;

    /**
     * Maps each player state to a PlayerStatus, tells native code, and drives the prepare
     * sequence: INITIALIZED starts preparation and PREPARED applies ABR and buffering and queries
     * the item.
     */
    private final MediaPlayer.PlaybackEventListener playbackEventListener = new MediaPlayer.PlaybackEventListener() {

        @Override
        public void onReplaceMediaPlayerItem() {
            Log.d(TAG, "PlaybackEventListener::onReplaceMediaPlayerItem...");
        }

        @Override
        public void onPrepared() {
            Log.d(TAG, "PlaybackEventListener::onPrepared...");
        }

        @Override
        public void onPlayStart() {
            Log.d(TAG, "PlaybackEventListener::onPlayStart...");
        }

        @Override
        public void onPlayComplete() {
            Log.d(TAG, "PlaybackEventListener::onPlayComplete...");
        }

        @Override
        public void onUpdated() {
            Log.d(TAG, "PlaybackEventListener::onUpdated...");
            // Re-sends the closed captions track list to native code whenever the player reports
            // an item update.
            fetchClosedCaptionsTracks();
        }

        @Override
        public void onStateChanged(MediaPlayer.PlayerState state, MediaPlayerNotification playerNotification) {

            // Each handled case overwrites this; the default case returns early, so an unknown
            // state neither changes m_ePlayerStatus nor reaches native code.
            PlayerStatus eStateUpdate = PlayerStatus.IDLE;
            Log.d(TAG, "PlaybackEventListener::onStateChanged - state changed to: " + state.toString());

            switch (state) {
                case IDLE:
                    eStateUpdate = PlayerStatus.IDLE;
                    break;

                case INITIALIZED:
                    eStateUpdate = PlayerStatus.INITIALIZED;
                    // The session starts here, where _isLive() can answer for the new item.
                    setupHeartbeat();
                    if (_isLive()) {
                        // wait for high level of buffered data before playback
                        mediaPlayer.prepareToPlay(-2L);
                    } else {
                        // start from the requested offset
                        mediaPlayer.prepareToPlay(mediaStartTimeMS);
                    }
                    break;

                case PREPARING:
                    eStateUpdate = PlayerStatus.PREPARING;
                    break;

                case PREPARED:
                    eStateUpdate = PlayerStatus.PREPARED;
                    if (mediaPlayer != null) {

                        // Apply ABR control parameters, moderate by default
                        if (m_AbrParams != null) {
                            // Maps the native policy ordinal: 1 gives conservative, 3 aggressive,
                            // and any other value, including 0, 2 or out of range, keeps moderate.
                            ABRControlParameters.ABRPolicy tempABRPolicy = ABRControlParameters.ABRPolicy.ABR_MODERATE;

                            if (m_AbrParams.policy == ABRPolicy.ABR_POLICY_CONSERVATIVE.ordinal()) {
                                tempABRPolicy = ABRControlParameters.ABRPolicy.ABR_CONSERVATIVE;
                            } else if (m_AbrParams.policy == ABRPolicy.ABR_POLICY_AGGRESSIVE.ordinal()) {
                                tempABRPolicy = ABRControlParameters.ABRPolicy.ABR_AGGRESSIVE;
                            }

                            // Argument order is initial, minimum, maximum bit rate, then policy.
                            ABRControlParameters abrParams = new ABRControlParameters(
                                    m_AbrParams.initialBitRate,
                                    m_AbrParams.minBitRate, m_AbrParams.maxBitRate,
                                    tempABRPolicy);
                            mediaPlayer.setABRControlParameters(abrParams);
                        }

                        // check video length before initial buffering of video
                        // if the video duration < buffer play time, use smaller buffering values or
                        // otherwise play will never happen
                        long currentVideoLengthMs = mediaPlayer.getPlaybackRange().getDuration();
                        // Example: a play buffer time of 10000 ms and a 6000 ms video take the
                        // short parameters and play at once; otherwise prepareBuffer runs and
                        // onBufferComplete starts play while the state is still PREPARED.
                        if (initialBufferingParams.getPlayBufferTime() > currentVideoLengthMs) {
                            mediaPlayer.setBufferControlParameters(shortVideoBufferingParams);
                            mediaPlayer.play();
                        } else {
                            // now pre-buffer player with initial buffering parameters
                            mediaPlayer.setBufferControlParameters(initialBufferingParams);
                            mediaPlayer.prepareBuffer();
                        }

                        // Durations are read on the UI thread; when convertToLocalTime gives 0 or
                        // less, the full playback range is used as the media duration.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                totalDuration = mediaPlayer.getPlaybackRange().getDuration();
                                long localMediaDuration = mediaPlayer.convertToLocalTime(totalDuration);
                                if (localMediaDuration > 0) {
                                    mediaDuration = localMediaDuration;
                                    Log.d(TAG, "Video duration (converted): " + mediaDuration);
                                } else {
                                    mediaDuration = totalDuration;
                                    Log.d(TAG, "Video duration (total time): " + mediaDuration);
                                }
                            }
                        });

                        // Each fetch posts to the UI thread and returns early unless
                        // isMediaPlayerStateValid holds, which includes PREPARED.
                        fetchAdBreaks();
                        fetchAudioTracks();
                        fetchClosedCaptionsTracks();
                        fetchProfiles();
                    }
                    break;

                case READY:
                    eStateUpdate = PlayerStatus.READY;
                    break;

                case PLAYING:
                    eStateUpdate = PlayerStatus.PLAYING;
                    trackHeartbeatEvent(HeartbeatEvent.PLAY);
                    break;

                case PAUSED:
                    eStateUpdate = PlayerStatus.PAUSED;
                    trackHeartbeatEvent(HeartbeatEvent.PAUSE);
                    break;

                case COMPLETE:
                    eStateUpdate = PlayerStatus.PLAYBACK_COMPLETE;
                    trackHeartbeatEvent(HeartbeatEvent.COMPLETE);
                    break;

                case ERROR:

                    eStateUpdate = PlayerStatus.PLAYBACK_ERROR;

                    // Defaults apply when there is no notification or code; the message takes the
                    // form "[code] description", for example "[0] " when nothing is known.
                    String errorCode = "0";
                    String errorDescription = "";

                    if (playerNotification != null) {
                        if (playerNotification.getCode() != null) {
                            errorCode = Long.toString(playerNotification.getCode().getCode());
                        }
                        errorDescription = playerNotification.getDescription();
                    }

                    String _errorMessage = "[" + errorCode + "] " + errorDescription;

                    nativeOnPlayerError(nativePointer, _errorMessage);

                    Metadata errorMetadata = playerNotification != null ? playerNotification.getMetadata() : null;
                    if (errorMetadata != null) {
                        Set<String> keys = errorMetadata.keySet();
                        for (String key : keys) {
                            Log.e(TAG, "Error key : " + key + " Error value : " + errorMetadata.getValue(key));
                        }
                    }

                    // We need to reset the player after an error. Otherwise it won't play.
                    if (mediaPlayer != null && activity != null) {
                        // The reset is posted to the UI thread, so it runs after the native error
                        // callback has been made.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mediaPlayer.reset();
                            }
                        });
                    }
                    break;

                case SUSPENDED:
                    eStateUpdate = PlayerStatus.SUSPENDED;
                    break;

                case RELEASED:
                    eStateUpdate = PlayerStatus.RELEASED;
                    stopHeartbeat();
                    break;

                default:
                    Log.d(TAG, "PlaybackEventListener::onStateChanged - Unhandled state: " + state.toString());
                    return;
            }

            // Recorded before the native call; bAvailable is true only for READY.
            m_ePlayerStatus = eStateUpdate;

            nativeOnPlayerStateChanged(nativePointer, eStateUpdate == PlayerStatus.READY, eStateUpdate.ordinal());
        }

        @Override
        public void onTimelineUpdated() {
            Log.d(TAG, "PlaybackEventListener::onTimelineUpdated...");
        }

        @Override
        public void onTimedMetadata(TimedMetadata timedMetadata) {
            Log.d(TAG, "PlaybackEventListener::onTimedMetadata...");
            ProcessTimedMetadataEvent(timedMetadata);
        }

        @Override
        public void onProfileChanged(long profile, long time) {
            Log.d(TAG, "PlaybackEventListener::onProfileChanged - Profile changed to " + profile);
            // Counts bitrate profile switches for QoS; _prepareVideo sets it back to 0.
            m_QoSMetrics.nProfileChangeCount++;
            trackHeartbeatEvent(HeartbeatEvent.BITRATE_CHANGE);
        }

        @Override
        public void onSizeAvailable(long h, long w) {
            Log.i(TAG, "PlaybackEventListener::onSizeAvailable...h: " + h + " w: " + w);
            // Example: w 1920 and h 1080 give 1.778; when either is 0 the player frame's own ratio
            // is used instead.
            if (w != 0 && h != 0) {
                videoAspectRatio = (float) w / (float) h;
            } else {
                videoAspectRatio = (float) playerFrame.getWidth() / playerFrame.getHeight();
            }
            // assume full screen
            m_rectangleX = 0;
            m_rectangleY = 0;
            m_rectangleW = playerFrame.getWidth();
            m_rectangleH = playerFrame.getHeight();
            if (mediaPlayer != null && mediaPlayer.getView() != null) {
                setPlayerRectangle(m_rectangleX, m_rectangleY, m_rectangleW, m_rectangleH, mediaPlayer.getView(), m_scalingPolicy);
            }
        }

        @Override
        public void onRateSelected(final float rate) {
            Log.i(TAG, "PlaybackEventListener::onRateSelected - Playback rate of " + rate + " was selected");
        }

        @Override
        public void onRatePlaying(final float rate) {
            Log.d(TAG, "PlaybackEventListener::onRatePlaying - Playback rate changed to " + rate);
        }
    };

    /**
     * QOS  listener
     */
    private final MediaPlayer.QOSEventListener qosListener = new MediaPlayer.QOSEventListener() {
        @Override
        public void onSeekStart() {
            Log.d(TAG, "QOSEventListener::onSeekStart...");
            isSeeking = true;
            nativeOnPlayerStateChanged(nativePointer, false, PlayerStatus.SEEK_START.ordinal());
            // Reports the from and to positions recorded by _seek, so the start event carries the
            // requested target.
            nativeOnSeekEvent(nativePointer, true, seekFromPositionMs, seekToPositionMs);
            trackHeartbeatEvent(HeartbeatEvent.SEEK_START);
        }

        @Override
        public void onSeekComplete(long position) {
            Log.d(TAG, "QOSEventListener::onSeekComplete...");
            isSeeking = false;
            nativeOnPlayerStateChanged(nativePointer, false, PlayerStatus.SEEK_COMPLETE.ordinal());
            // Completion reports the position the player actually landed on, which can differ from
            // seekToPositionMs.
            nativeOnSeekEvent(nativePointer, false, seekFromPositionMs, position);  // position is in msec
            trackHeartbeatEvent(HeartbeatEvent.SEEK_COMPLETE);

            // Update chapter number when seeking.
            double currentTimeSec = position / 1000.0;
            chapterMarkerIndex = GetNextMarkerIndex(currentTimeSec);
        }

        @Override
        public void onOperationFailed(final MediaPlayerNotification.Warning playerWarning) {
            Log.d(TAG, "QOSEventListener::onOperationFailed - code: " + playerWarning.getCode() +
                    " desc: " + playerWarning.getDescription() +
                    " type: " + playerWarning.getType());

            Metadata warningMetadata = playerWarning.getMetadata();
            if (warningMetadata != null && !warningMetadata.isEmpty()) {
                Set<String> keys = warningMetadata.keySet();
                if (keys != null) {
                    // Scans every key; if a key name repeats, the last value read wins.
                    Iterator<String> iter = keys.iterator();
                    String errorName = "";
                    String errorCode = "";
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = warningMetadata.getValue(key);
                        Log.d(TAG, "QOSEventListener::onOperationFailed - key: " + key + " value: " + value);

                        if (key.equals(NATIVE_ERROR_NAME_KEY)) {
                            errorName = value;
                        } else if (key.equals(NATIVE_ERROR_CODE_KEY)) {
                            errorCode = value;
                        }
                    }


                    // Both the name and the code must be present and non-empty for the warning to
                    // count as an error.
                    if (errorName != null && !errorName.isEmpty() && errorCode != null && !errorCode.isEmpty()) { // valid error
                        // check for network issue while buffering
                        if (errorName.equals(NETWORK_DOWN_ERROR_NAME) && errorCode.equals(NETWORK_DOWN_ERROR_CODE)) {
                            if (m_ePlayerStatus == PlayerStatus.BUFFER_START) {
                                // The code is prefixed with "1060", so the pair gives "[106044]
                                // NETWORK_DOWN"; the error is raised only when the last status is
                                // BUFFER_START.
                                String buffError = "[1060" + errorCode + "] " + errorName;
                                nativeOnPlayerError(nativePointer, buffError);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onLoadInfo(LoadInfo loadInfo) {
            Log.i(TAG, "QOSEventListener::onLoadInfo...");
        }

        @Override
        public void onBufferStart() {
            Log.d(TAG, "QOSEventListener::onBufferStart...");
            // Stored so onOperationFailed can tell that buffering is in progress.
            m_ePlayerStatus = PlayerStatus.BUFFER_START;
            nativeOnPlayerStateChanged(nativePointer, false, PlayerStatus.BUFFER_START.ordinal());

            trackHeartbeatEvent(HeartbeatEvent.BUFFER_START);
        }

        @Override
        public void onBufferComplete() {
            Log.d(TAG, "QOSEventListener::onBufferComplete...");
            nativeOnPlayerStateChanged(nativePointer, false, PlayerStatus.BUFFER_COMPLETE.ordinal());
            m_ePlayerStatus = PlayerStatus.BUFFER_COMPLETE;
            trackHeartbeatEvent(HeartbeatEvent.BUFFER_COMPLETE);

            // Plays only if the player is still PREPARED, which is the prepareBuffer path taken at
            // PREPARED; buffering during playback leaves the player's state alone.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer.getStatus() == MediaPlayer.PlayerState.PREPARED) {
                        mediaPlayer.play();
                    }
                }
            });

        }
    };

    /**
     * Forwards TAG-type timed metadata from a background item only while the main item has a
     * playback range with a positive duration.
     */
    private final MediaPlayer.BlackoutsEventListener blackoutsEventListener = new MediaPlayer.BlackoutsEventListener() {
        @Override
        public void onBackgroundManifestFailed() {
        }

        @Override
        public void onTimedMetadataInBackgroundItem(final TimedMetadata timedMetadata) {
            TimedMetadata.Type timedMetadataType = timedMetadata.getType();


            if (timedMetadataType.equals(TimedMetadata.Type.TAG)
                    && mediaPlayer.getPlaybackRange() != null
                    && mediaPlayer.getPlaybackRange().getDuration() > 0) {
                Log.d(TAG, "BlackoutsEventListener::onTimedMetadataInBackgroundItem...");
                ProcessTimedMetadataEvent(timedMetadata);
            }
        }
    };

    /**
     * When DRM metadata arrives, sends the stored token as bytes in the platform default charset
     * to the metadata's server; with no token nothing is sent, and both callbacks only log.
     */
    private final MediaPlayer.DRMEventListener drmEventListener = new MediaPlayer.DRMEventListener() {
        @Override
        public void onDRMMetadata(DRMMetadataInfo drmMetadataInfo){
            Log.d(TAG, "DRM server url = " +drmMetadataInfo.getDRMMetadata().getServerURL());
            if (mediaDRMToken == null || mediaDRMToken.isEmpty())
            {
                Log.d(TAG, "DRM token does not exist");
                return;
            }

            DRMManager drmManager = mediaPlayer.getDRMManager();
            drmManager.setAuthenticationToken(drmMetadataInfo.getDRMMetadata(),drmMetadataInfo.getDRMMetadata().getServerURL(),
                    mediaDRMToken.getBytes(),new DRMOperationErrorCallback(){
                        @Override
                        public void OperationError(long majorError, long minorError, Exception exception) {
                            Log.d(TAG, "OperationError");
                        }}, new DRMOperationCompleteCallback(){
                        @Override
                        public void OperationComplete(){
                            Log.d(TAG, "OperationComplete");
                        }}
            );
        }
    };

    /**
     * Forwards custom ad start, stop, click-through, error, pause, play and progress to native
     * code; the other events are only logged.
     */
    private final MediaPlayer.CustomAdEventListener customAdEventListener =  new MediaPlayer.CustomAdEventListener() {
        @Override
        public void onAdClickThru(String payload, boolean fromUser){
            Log.d(TAG, "onCustomAdClickThru with url: " + payload);
            nativeCustomAdClickURL(nativePointer, payload);
        }

        @Override
        public void onAdDurationChange() {
            Log.d(TAG, "onCustomAdDurationChange");
        }

        @Override
        public void onAdError(String errorMessage){
            Log.d(TAG, "onCustomAdError with error message: " + errorMessage);
            nativeCustomAdError(nativePointer, errorMessage);
        }

        @Override
        public void onAdExpandedChange() {
            Log.d(TAG, "onCustomAdExpandedChange");
        }

        @Override
        public void onAdImpression() {
            Log.d(TAG, "onCustomAdImpression");
        }

        @Override
        public void onAdInteraction() {
            Log.d(TAG, "onCustomAdInteraction");
        }

        @Override
        public void onAdLinearChange(){
            Log.d(TAG, "onCustomAdLinearChange");
        }

        @Override
        public void onAdPaused() {
            Log.d(TAG, "onCustomAdPaused");
            nativeCustomAdIsPaused(nativePointer);
        }

        @Override
        public void onAdPlaying() {
            Log.d(TAG, "onCustomAdPlaying");
            nativeCustomAdIsPlaying(nativePointer);
        }

        @Override
        public void onAdProgress(float duration, float remaining){
            Log.d(TAG, "onCustomAdProgress with remaining/duration: " + remaining + "/" + duration);

            int progress = 0;
            // Example: duration 30 and remaining 12 give 18 s, sent as 18000 ms; remaining outside
            // the open range (0, duration) sends 0.
            if(remaining > 0 && remaining < duration){ //check validity
                progress = (int) ((duration - remaining) * 1000f); //convert to progress ms
            }

            nativeCustomAdProgress(nativePointer, progress);
        }

        @Override
        public void onAdSizeChange() {
            Log.d(TAG, "onCustomAdSizeChange");
        }

        @Override
        public void onAdSkippableStateChange() {
            Log.d(TAG, "onCustomAdSkippableStateChange");
        }

        @Override
        public void onAdSkipped() {
            Log.d(TAG, "onCustomAdSkipped");
        }

        @Override
        public void onAdStarted(){
            // start ad!
            Log.d(TAG, "onCustomAdStarted");
            nativeCustomAdStarted(nativePointer);
        }

        @Override
        public void onAdStopped(){
            // ad completed!
            Log.d(TAG, "onCustomAdStopped");
            nativeCustomAdCompleted(nativePointer);
        }

        @Override
        public void onAdUserAcceptInvitation() {
            Log.d(TAG, "onCustomAdUserAcceptInviation");
        }

        @Override
        public void onAdUserClose() {
            Log.d(TAG, "onCustomAdUserClose");
        }

        @Override
        public void onAdUserMinimize() {
            Log.d(TAG, "onCustomAdUserMinimize");
        }

        @Override
        public void onAdVideoComplete() {
            Log.d(TAG, "onCustomAdVideoComplete");
        }

        @Override
        public void onAdVideoFirstQuartile() {
            Log.d(TAG, "onCustomAdVideoFirstQuartile");
        }

        @Override
        public void onAdVideoMidpoint() {
            Log.d(TAG, "onCustomAdVideoMidpoint");
        }

        @Override
        public void onAdVideoStart() {
            Log.d(TAG, "onCustomAdVideoStart");
        }

        @Override
        public void onAdVolumeChange(){
            Log.d(TAG, "onCustomAdVolumeChange");
        }

        @Override
        public void onAdVideoThirdQuartile(){
            Log.d(TAG, "onCustomAdVideoThirdQuartlie");
        }
    };

    /**
     * Forwards ad break and ad lifecycle to native code and heartbeat, keeps break timing for
     * _getCurrentTime, and totals completed ad time for break progress.
     */
    private final MediaPlayer.AdPlaybackEventListener adPlaybackEventListener = new MediaPlayer.AdPlaybackEventListener() {

        @Override
        public void onAdBreakStart(final AdBreak adBreak) {
            if (adBreak != null && mediaPlayer != null) {
                int numAds = (int) adBreak.size();
                // Integer division, so a 15500 ms break is reported as 15 s.
                m_nAdBreakDurationSec = adBreak.getDuration() / SEC2MSEC;
                m_nAdBreakStartTimeSec = adBreak.getTime() / SEC2MSEC;
                m_nCurrentAdBreakType = adBreak.getType().ordinal();
                m_nAdBreakTimeOffsetMs = adBreak.getTime();
                Log.d(TAG, "onAdBreakStart (" + adBreak.getType() + ") - duration: " + m_nAdBreakDurationSec + ", start time: " + m_nAdBreakStartTimeSec + ", ad count: " + numAds);

                nativeAdBreakStarted(nativePointer, adBreak.getType().ordinal(), numAds, (int)m_nAdBreakStartTimeSec, (int)m_nAdBreakDurationSec);

                trackHeartbeatAdBreakEvent(adBreak, true);
            }

            // These resets run even when adBreak is null, so the player is marked as in a break
            // without native code being told.
            m_nAdBreakCompletionMs = 0;
            m_bIsInAdBreak = true;
            m_lLocalTimesMs.clear();
        }

        @Override
        public void onAdBreakComplete(AdBreak adBreak) {
            Log.d(TAG, "onAdBreakComplete");

            if (adBreak != null) {
                NotifyAdBreakCompleted(adBreak.getType().ordinal());
            }
        }

        @Override
        public void onAdStart(AdBreak adBreak, Ad ad) {
            if (adBreak != null && ad != null) {
                int adId = (int) ad.getId();
                long duration = ad.getDuration(); //milliseconds
                Log.d(TAG, "onAdStart - ad id " + adId);

                nativeAdStarted(nativePointer, adId, duration);

                trackHeartbeatAdEvent(ad, adBreak, true);
            }
        }

        @Override
        public void onAdProgress(AdBreak adBreak, Ad ad, int progress) {
            if (adBreak != null && ad != null) {
                // the offset (m_nAdBreakCompletionMs) is used to not restart progress from 0 on each ad
                // and maintain the correct value across the ad break.
                int positionMs = (int) ((progress / 100f) * ad.getDuration()) + (int) m_nAdBreakCompletionMs;
                nativeAdBreakProgress(nativePointer, positionMs);
            }
        }

        @Override
        public void onAdComplete(AdBreak adBreak, Ad ad) {
            if (adBreak != null && ad != null) {
                int adId = (int) ad.getId();
                Log.d(TAG, "onAdComplete - ad id " + adId);

                nativeAdCompleted(nativePointer, adId);
                // Accumulated only after the native completion call, so progress for the next ad
                // starts from the new total.
                m_nAdBreakCompletionMs += ad.getDuration();

                trackHeartbeatAdEvent(ad, adBreak, false);
            }

        }

        @Override
        public void onAdBreakSkipped(AdBreak adBreak) {
            if (adBreak != null) {
                Log.d(TAG, "onAdBreakSkipped: Ad Break has been skipped! " + adBreak.toString());
            }
            // Clears the break flag without calling nativeAdBreakCompleted or the heartbeat.
            m_bIsInAdBreak = false;
        }

        @Override
        public void onAdClick(AdBreak adBreak, Ad ad, AdClick adClick) {
            if (adBreak != null && ad != null && adClick != null) {
                Log.d(TAG, "onAdClick: Ad Click! " + adClick.toString() + " " + ad.toString() + " " + adBreak.toString());
            }
        }
    };

    /**
     * Stores the activity and native handle, then posts player creation to the UI thread, so
     * mediaPlayer and videoPositionParent stay null until that runnable has run.
     */
    public AdobeTvsdkPlayer(CYIActivity _activity, long pointer) {

        Log.d(TAG, "creating AdobeTvsdkPlayer...");

        activity = _activity;
        nativePointer = pointer;

        _heartbeat = null;
        chapterMarkers = new ArrayList<Double>();
        chapterMarkerIndex = 0;
        mainHandler = new Handler(Looper.getMainLooper());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built before the player so createAndAttachSurface, which expects this parent,
                // can run at the end of the runnable.
                videoPositionParent = new AbsoluteLayout(activity);

                videoPositionParent.setLayoutAnimation(null);

                // Player creation and listener registration happen only once per instance, even if
                // this runnable were run again.
                if (mediaPlayer == null) {
                    mediaPlayer = DefaultMediaPlayer.create(activity.getApplicationContext());

                    // DAI - Must query these if want insertion points to carry custom data
                    //   - otherwise ad breaks won't be created
                    final String[] hlsTags = {
                            "#EXT-OATCLS-SCTE35",
                            "#EXT-X-SCTE35",
                            "#EXT-X-CUE-OUT",
                            "#EXT-X-ASSET"
                    };
                    // These base tags are set before any item loads; _subscribeToHLSTags later
                    // appends each item's custom tags to the subscribed list.
                    PSDKConfig.setSubscribedTags(hlsTags);

                    mediaPlayer.addEventListener(MediaPlayer.Event.AD_PLAYBACK, adPlaybackEventListener);
                    mediaPlayer.addEventListener(MediaPlayer.Event.PLAYBACK, playbackEventListener);
                    mediaPlayer.addEventListener(MediaPlayer.Event.QOS, qosListener);
                    mediaPlayer.addEventListener(MediaPlayer.Event.BLACKOUTS, blackoutsEventListener);
                    mediaPlayer.addEventListener(MediaPlayer.Event.DRM, drmEventListener);
                    mediaPlayer.addEventListener(MediaPlayer.Event.CUSTOM_AD, customAdEventListener);

                    String[] adTags = {
                            "#EXT-X-CUE_OUT",
                            "#EXT-X-ASSET"
                    };
                    PSDKConfig.setAdTags(adTags);
                }

                // The first QOS provider also captures the player's default buffering parameters
                // and device information for DebugHeader.
                if (mediaQosProvider == null) {
                    mediaQosProvider = new QOSProvider(activity.getApplicationContext());
                    mediaQosProvider.attachMediaPlayer(mediaPlayer);
                    deviceInfo = mediaQosProvider.getDeviceInformation();
                    initialBufferingParams = mediaPlayer.getBufferControlParameters();
                    DebugHeader();
                }

                createAndAttachSurface();

            }
        });

    }

    /**
     * Detaches the video views when the activity pauses and reattaches them when it resumes.
     */
    class CYILifecycleListener implements CYIActivity.LifecycleListener {

        @Override
        public void onActivityResumed() {
            Log.d(TAG, "Activity is resuming.");
            createAndAttachSurface();
        }

        @Override
        public void onActivityPaused() {
            Log.d(TAG, "Activity is pausing.");
            releaseSurface();
        }
    }

    // This is the heartbeat side of things
    // Called to get the current QoS value.
    @Override
    public MediaObject getQoSObject() {

        // Refreshes the shared metrics first; when the player state is not valid the previous
        // values are reported.
        QoSMetrics qosMetrics = _getQoSMetrics();
        return MediaHeartbeat.createQoSObject(qosMetrics.nAverageBitRatePerSec, qosMetrics.nTimeToStartMs, qosMetrics.nFrameRatePerSec, qosMetrics.nDroppedFrameCount);

    }

    // Called to get the playhead position within the content.
    @Override
    public Double getCurrentPlaybackTime() {
        // Returns the value cached by the last _getCurrentTime call rather than querying the
        // player, in seconds like the other heartbeat figures.
        return m_nCurrentTime / 1000.0;
    }

    /**
     * Removes views in the reverse order createAndAttachSurface added them, but keeps playerFrame
     * so it can be reattached; pauses first only when native code's background policy is
     * ONRESUME_PAUSE_PLAYBACK and the player is playing.
     */
    private void releaseSurface() {
        Log.d(TAG, "releaseSurface...");

        if (mediaPlayer != null && playerFrame != null) {

            int nPolicy = nativeGetBackgroundResumePolicy(nativePointer);
            if (nPolicy == VideoResumePolicy.ONRESUME_PAUSE_PLAYBACK.ordinal() && mediaPlayer.getStatus() == MediaPlayer.PlayerState.PLAYING) {
                mediaPlayer.pause();
            }

            if (m_bIsCustomAdSupported) {
                if (mediaPlayer.getCustomAdView() != null) {
                    playerFrame.removeView(mediaPlayer.getCustomAdView());
                }
            }

            playerFrame.removeView(mediaPlayer.getView());      // remove the child video view
            videoPositionParent.removeView(playerFrame);              // remove player frame
            ViewGroup mainLayout = activity.getMainLayout();
            mainLayout.removeView(videoPositionParent);              // remove video position parent from main layout
        }
    }

    /**
     * The indexOfChild check keeps the frame and parent from being added twice; the custom ad view
     * is created on first use and reused afterwards.
     */
    private void createAndAttachSurface() {
        Log.d(TAG, "createAndAttachSurface...");
        if (playerFrame == null) {
            playerFrame = new FrameLayout(activity);
        }

        if (videoPositionParent.indexOfChild(playerFrame) < 0) {
            videoPositionParent.addView(playerFrame);
            ViewGroup mainLayout = activity.getMainLayout();
            mainLayout.addView(videoPositionParent);

            if (mediaPlayer != null) {
                playerFrame.addView(mediaPlayer.getView());
                if (m_bIsCustomAdSupported) {
                    if (mediaPlayer.getCustomAdView() == null) {
                        playerFrame.addView(mediaPlayer.createCustomAdView());
                    } else {
                        playerFrame.addView(mediaPlayer.getCustomAdView());
                    }
                }
            }
        }
    }

    // media functions
    public void _prepareVideo(String url, int startTimeMS, String drmToken, String mediaId, final String[] customHLSTags) {

        m_sMediaId = mediaId;
        mediaURL = url;
        mediaStartTimeMS = startTimeMS;
        mediaDRMToken = drmToken;
        m_bIsInAdBreak = false;
        isSeeking = false;
        m_QoSMetrics.nProfileChangeCount = 0;
        m_ePlayerStatus = PlayerStatus.IDLE;
        m_bCCAvailableMsgSent = false;

        Log.d(TAG, "Preparing video with url: " + mediaURL + " at start time: " + (mediaStartTimeMS / SEC2MSEC) + " seconds");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Ends any previous analytics session; the new one starts when the player reaches
                // INITIALIZED.
                stopHeartbeat();

                activity.addLifecycleListener(lifecycleListener);

                // Remember the custom HLS tags so timed metadata for them can be forwarded
                m_CustomHLSTagList = Arrays.asList(customHLSTags);
                _subscribeToHLSTags(customHLSTags);

                if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.PlayerState.IDLE) {

                    // restore QOS provider that was released when video was stopped
                    if (mediaQosProvider == null) {
                        // _stop sets mediaQosProvider to null, so a new provider is attached here
                        // for the next item.
                        mediaQosProvider = new QOSProvider(activity.getApplicationContext());
                        mediaQosProvider.attachMediaPlayer(mediaPlayer);
                    }

                    // Bring back surface for video playback
                    createAndAttachSurface();

                    metaData = new MetadataNode();

                    // This is the auditude ad data
                    if (isAuditudeReady) {
                        setupAdvertising();
                        metaData.setNode(DefaultMetadataKeys.AUDITUDE_METADATA_KEY.getValue(), auditudeSettings);
                        isAuditudeReady = false;
                    }

                    // A URL that fails the platform's web URL pattern reports error 101000 and
                    // leaves the player without an item.
                    if (!Patterns.WEB_URL.matcher(mediaURL).matches()) {
                        issueBadURLError();
                    } else {
                        MediaResource mediaResource;
                        mediaResource = MediaResource.createFromUrl(mediaURL, metaData);
                        mediaPlayer.replaceCurrentItem(mediaResource);
                    }
                }
            }
        });
    }

    /**
     * Only resumes from PAUSED or SUSPENDED and not during a seek; the first play after
     * preparation comes from the buffering logic instead.
     */
    public void _playVideo() {
        Log.d(TAG, "_playVideo..." + (mediaPlayer != null ? mediaPlayer.getStatus() : null));

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mediaPlayer != null && (mediaPlayer.getStatus() == MediaPlayer.PlayerState.PAUSED || mediaPlayer.getStatus() == MediaPlayer.PlayerState.SUSPENDED) && !isSeeking) {
                    mediaPlayer.play();
                }
            }
        });
    }

    /**
     * Only pauses when PLAYING or SUSPENDED; other states ignore the request.
     */
    public void _pauseVideo() {
        Log.d(TAG, "_pauseVideo..." + (mediaPlayer != null ? mediaPlayer.getStatus() : null));

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mediaPlayer != null && (mediaPlayer.getStatus() == MediaPlayer.PlayerState.PLAYING || mediaPlayer.getStatus() == MediaPlayer.PlayerState.SUSPENDED)) {
                    mediaPlayer.pause();
                }
            }
        });

    }

    /**
     * The int is an index into VideoScalingPolicy: 0 fill, 1 stretch, 2 fit; it takes effect at
     * the next rectangle update.
     */
    public void _setVideoScalingPolicy(int policy) {
        m_scalingPolicy = VideoScalingPolicy.values()[policy];
    }

    public int _getVideoScalingPolicy() {
        return m_scalingPolicy.ordinal();
    }

    /**
     * Stores the rectangle, then on the UI thread fits the video view with a snapshot of the
     * current policy and stretches any custom ad view over the whole rectangle.
     */
    public void _setVideoRectangle(int x, int y, int w, int h) {
        m_rectangleX = x;
        m_rectangleY = y;
        m_rectangleW = w;
        m_rectangleH = h;

        final VideoScalingPolicy scalingPolicy = m_scalingPolicy;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.getView() != null) {
                    setPlayerRectangle(x, y, w, h, mediaPlayer.getView(), scalingPolicy);
                }

                if (mediaPlayer != null && mediaPlayer.getCustomAdView() != null) {
                    setPlayerRectangle(x, y, w, h, mediaPlayer.getCustomAdView(), VideoScalingPolicy.SCALE_STRETCH);
                }
            }
        });

    }

    public long _getVideoDuration() {
        // Also overwrites the cached field, so the value stays until the next PREPARED computes a
        // new duration.
        if (_isLive()) { // return 7 days duration for live video
            mediaDuration = 604800000L;
        }
        return mediaDuration;
    }

    public long _getTotalDuration() {
        if (_isLive()) { // return 7 days duration for live video
            totalDuration = 604800000L;
        }
        return totalDuration;
    }

    /**
     * Returns milliseconds and is 0 unless PLAYING or PAUSED; a seek in progress wins over an ad
     * break, which wins over plain local time.
     */
    public long _getCurrentTime() {
        m_nCurrentTime = 0;

        if (mediaPlayer != null && (mediaPlayer.getStatus() == MediaPlayer.PlayerState.PLAYING ||
                mediaPlayer.getStatus() == MediaPlayer.PlayerState.PAUSED)) {

            if (isSeeking) { // if we are seeking, return seek position only ie. restart timer from zero.
                m_nCurrentTime = seekToPositionMs;

            } else if (m_bIsInAdBreak) {
                if (VerifyStillInAdBreak()) {
                    // while in an ad break, report the time relative to the start of the break
                    // rather than the global media time
                    if (m_nAdBreakTimeOffsetMs > mediaPlayer.getCurrentTime()) {
                        m_nAdBreakTimeOffsetMs = mediaPlayer.getCurrentTime();
                    }

                    m_nCurrentTime = mediaPlayer.getCurrentTime() - m_nAdBreakTimeOffsetMs;
                } else {
                    // for some reason, we are stuck in an ad break... kick out manually
                    Log.d(TAG, "Forcing exit of ad break");
                    NotifyAdBreakCompleted(m_nCurrentAdBreakType);
                    m_nCurrentTime = mediaPlayer.getLocalTime();
                }
            } else {
                m_nCurrentTime = mediaPlayer.getLocalTime();
            }
        }

        // Chapter boundaries are only checked here, so chapter events fire as often as native code
        // polls the current time.
        checkChapterTime();
        return m_nCurrentTime;
    }

    // get raw media time
    private long _getRawMediaTime() {
        long rawMediaTimeMs = 0;
        if (mediaPlayer != null) {
            rawMediaTimeMs = mediaPlayer.getLocalTime();
        }
        return rawMediaTimeMs;
    }

    /**
     * For non-live items, each distinct local time seen during the break is recorded, and ten of
     * them end the break. For live, the break ends once local seconds pass start plus duration,
     * for example 151 s after a break at 120 s lasting 30 s.
     */
    private boolean VerifyStillInAdBreak() {
        boolean isStillInAdBreak = true;

        if (m_lLocalTimesMs != null && mediaPlayer != null) {

            long nLocalTime = mediaPlayer.getLocalTime();

            if (!_isLive()) {
                if (m_lLocalTimesMs.isEmpty() || !m_lLocalTimesMs.contains(nLocalTime)) {
                    Log.d(TAG, "Adding local time " + nLocalTime);
                    m_lLocalTimesMs.add(nLocalTime);
                }

                if (m_lLocalTimesMs.size() == LOCAL_TIMES_WINDOW_SIZE) {
                    isStillInAdBreak = false;
                }
            } else { // live channel only - could be end of ad break
                if ((nLocalTime / SEC2MSEC) > (m_nAdBreakDurationSec + m_nAdBreakStartTimeSec)) {
                    isStillInAdBreak = false;
                }
            }
        }
        return isStillInAdBreak;
    }

    /**
     * Shared by the listener and the forced exit in _getCurrentTime: clears the flag, closes the
     * heartbeat break, stamps the ad policy selector's last-watched time and tells native code.
     */
    private void NotifyAdBreakCompleted(int type) {
        m_bIsInAdBreak = false;
        trackHeartbeatAdBreakEvent(null, false);
        AdobeTvsdkAdPolicySelector.SetLastAdBreakWatchedTime();
        nativeAdBreakCompleted(nativePointer, type);
    }

    /**
     * Requests are dropped during a break unless seeking in breaks is allowed, and also while a
     * seek is in progress. Positions are recorded on the calling thread, and the seek itself runs
     * only in PLAYING, PAUSED or COMPLETE.
     */
    public void _seek(final long positionMs) {

        if (m_bIsInAdBreak && !m_bAllowSeekDuringAdBreak) {
            Log.d(TAG, "_seek is forbidden when in ad break");
            return;
        }

        if (isSeeking) {
            Log.d(TAG, "_seek is forbidden while a seek is in progress");
            return;
        }

        Log.d(TAG, "_seek to " + positionMs);

        // record last position
        seekFromPositionMs = _getRawMediaTime();
        seekToPositionMs = positionMs;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mediaPlayer != null && (mediaPlayer.getStatus() == MediaPlayer.PlayerState.PLAYING ||
                        mediaPlayer.getStatus() == MediaPlayer.PlayerState.PAUSED ||
                        mediaPlayer.getStatus() == MediaPlayer.PlayerState.COMPLETE)) {

                    isSeeking = true;
                    mediaPlayer.seekToLocalTime(seekToPositionMs);

                }
            }
        });
    }

    public void _stop() {
        Log.d(TAG, "_stop...");

        stopHeartbeat();

        // The field is cleared at once so a later _prepareVideo creates a new provider; the UI
        // runnable detaches the old one it captured here.
        final QOSProvider qosProvider = mediaQosProvider;
        mediaQosProvider = null;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // detach mediaplayer to cancel any QOS background callbacks
                if (qosProvider != null) {
                    qosProvider.detachMediaPlayer();
                }

                if (mediaPlayer != null) {
                    // reset returns the player to IDLE, which _prepareVideo requires before
                    // loading the next item.
                    mediaPlayer.reset();
                }

                activity.removeLifecycleListener(lifecycleListener);
                releaseSurface();
            }
        });
    }

    /**
     * Unlike _stop, this releases the player and removes the listeners; afterwards, methods that
     * check mediaPlayer for null do nothing.
     */
    public void _cleanup() {
        Log.d(TAG, "_cleanup...");

        stopHeartbeat();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (playerFrame != null) {
                    playerFrame.removeAllViews();                       // remove any remaining views
                    videoPositionParent.removeView(playerFrame);        // remove player frame
                    playerFrame = null;
                }

                if (mediaQosProvider != null) {
                    mediaQosProvider.detachMediaPlayer();
                    mediaQosProvider = null;
                }

                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer.removeEventListener(MediaPlayer.Event.AD_PLAYBACK, adPlaybackEventListener);
                    mediaPlayer.removeEventListener(MediaPlayer.Event.PLAYBACK, playbackEventListener);
                    mediaPlayer.removeEventListener(MediaPlayer.Event.QOS, qosListener);
                    mediaPlayer.removeEventListener(MediaPlayer.Event.BLACKOUTS, blackoutsEventListener);
                    mediaPlayer.removeEventListener(MediaPlayer.Event.DRM, drmEventListener);
                    mediaPlayer.removeEventListener(MediaPlayer.Event.CUSTOM_AD, customAdEventListener);
                    mediaPlayer = null;
                }
            }
        });
    }

    private boolean _isPaused() {
        if (mediaPlayer != null && isMediaPlayerStateValid() && mediaPlayer.getStatus() == MediaPlayer.PlayerState.PAUSED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: manufacturer "abc" and model "abc 5" give "ABC 5"; model "Z5" gives "ABC Z5".
     */
    private String _getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase();
        } else {
            return manufacturer.toUpperCase() + " " + model.toUpperCase();
        }
    }

    private String _getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    private String _getDeviceId() {

        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String _getAdvertisingId() {
        if (Build.MANUFACTURER.equals("Amazon")) {
            // A missing setting reads as 2, so only an explicit 0 reads the advertising id; other
            // devices return the secure Android id.
            int isLAT = Settings.Secure.getInt(activity.getContentResolver(), "limit_ad_tracking", 2);
            String adId = EMPTY_ADVERTISING_ID;
            if (isLAT == 0) {
                adId = Settings.Secure.getString(activity.getContentResolver(), "advertising_id");
            }
            return adId;
        } else // not Amazon so get the device id.
        {
            return _getDeviceId();
        }
    }

    /**
     * Stores the Auditude values and marks them ready; they are applied by the next _prepareVideo.
     */
    private void _setupAuditude(long zoneId, String mediaId, String domain, String userAgent, boolean isCRSEnabled, boolean isFailoverEnabled) {
        m_AuditudeParams.zoneId = zoneId;
        m_AuditudeParams.mediaId = mediaId;
        m_AuditudeParams.domain = domain;
        m_AuditudeParams.userAgent = userAgent;
        m_AuditudeParams.isCRSEnabled = isCRSEnabled;
        m_AuditudeParams.isFailoverEnabled = isFailoverEnabled;

        isAuditudeReady = true;
    }

    /**
     * Keys and values are parallel arrays, so values must be at least as long as keys; a repeated
     * key keeps its last value, and each call replaces the previous map.
     */
    private void _setTargetingParameters(String[] parameterKeys, String[] parameterValues) {
        m_AuditudeParams.targetingParametersMap = new HashMap<String, String>();
        for (int ii = 0; ii < parameterKeys.length; ii++) {
            m_AuditudeParams.targetingParametersMap.put(parameterKeys[ii], parameterValues[ii]);
        }
    }

    private void _setCustomParameters(String[] parameterKeys, String[] parameterValues) {
        m_AuditudeParams.customParametersMap = new HashMap<String, String>();
        for (int ii = 0; ii < parameterKeys.length; ii++) {
            m_AuditudeParams.customParametersMap.put(parameterKeys[ii], parameterValues[ii]);
        }
    }

    private void _setAnalyticsVariables(String trackingServer, String jobId, String publisher, String playerName, String channel) {

        Log.d(TAG, "_setAnalyticsVariables: " + trackingServer + "/" + jobId + "/" + publisher + "/" + playerName + "/" + channel);
        m_HeartbeatParams.trackingServer = trackingServer;
        m_HeartbeatParams.jobId = jobId;
        m_HeartbeatParams.publisher = publisher;
        m_HeartbeatParams.playerName = playerName;
        m_HeartbeatParams.channel = channel;
        m_HeartbeatParams.useSSL = trackingServer.startsWith("https://");
    }

    /**
     * The duration feeds the heartbeat media object and the chapter markers built in
     * setupHeartbeat.
     */
    private void _setMediaHeartbeatVariables(String mediaName, String mediaId, int mediaDurationSeconds) {
        Log.d(TAG, "_setMediaHeartbeatVariables: " + mediaName + "/" + mediaId + "/" + mediaDurationSeconds);
        m_HeartbeatParams.mediaName = mediaName;
        m_HeartbeatParams.mediaId = mediaId;
        m_HeartbeatParams.videoDurationSeconds = mediaDurationSeconds;
    }

    /**
     * Replaces the whole chapter map; it is sent with every ChapterStart.
     */
    private void _setChapterHeartbeatVariables(String[] parameterKeys, String[] parameterValues) {
        HashMap<String, String> chapterMap = new HashMap<String, String>();
        for (int ii = 0; ii < parameterKeys.length; ii++) {
            chapterMap.put(parameterKeys[ii], parameterValues[ii]);
        }
        heartbeatChapterVideoVariablesMap = chapterMap;
    }

    /**
     * Replaces the whole video map; SESSION_START moves the standard a.media keys out of it and
     * stopHeartbeat empties it.
     */
    private void _setVideoHeartbeatVariables(String[] parameterKeys, String[] parameterValues) {
        HashMap<String, String> videoMap = new HashMap<String, String>();
        for (int ii = 0; ii < parameterKeys.length; ii++) {
            videoMap.put(parameterKeys[ii], parameterValues[ii]);
        }
        heartbeatVideoVariablesMap = videoMap;
    }


    // closed captions
    private void _setClosedCaptionEnabled(boolean bSet) {
        // When enabling, the item's default track is selected first, and the style is applied
        // before visibility so captions appear already styled.
        final MediaPlayer.Visibility setting = (bSet == true) ? MediaPlayer.Visibility.VISIBLE : MediaPlayer.Visibility.INVISIBLE;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isMediaPlayerStateValid()) {
                    if (bSet) {
                        MediaPlayerItem currentItem = mediaPlayer.getCurrentItem();
                        if (currentItem != null && currentItem.hasClosedCaptions()) {
                            List<ClosedCaptionsTrack> tracks = currentItem.getClosedCaptionsTracks();
                            for (ClosedCaptionsTrack track : tracks) {
                                if (track.isDefault()) {
                                    currentItem.selectClosedCaptionsTrack(track);
                                    break;
                                }
                            }
                        }
                    }

                    if (setting == MediaPlayer.Visibility.VISIBLE)
                    {
                        mediaPlayer.setCCStyle(textFormatBuilder.toTextFormat());
                    }
                    mediaPlayer.setCCVisibility(setting);
                }
            }
        });
    }

    /**
     * Ordinals are the ints _setCCTextStyle receives, so reordering these constants changes which
     * style a given number selects.
     */
    enum CC_FONT_STYLE {
        MONOSPACED_WITH_SERIFS,
        PROPORTIONAL_WITH_SERIFS,
        MONOSPACED_WITHOUT_SERIFS,
        PROPORTIONAL_WITHOUT_SERIFS,
        CASUAL,
        CURSIVE,
        SMALL_CAPITALS
    }

    enum CC_FONT_SIZE {
        SMALL,
        MEDIUM,
        LARGE
    }

    enum CC_FONT_EFFECT {
        REGULAR,
        EMBOSSED,
        DEBOSSED,
        OUTLINE,
        DROP_SHADOW
    }

    enum CC_FONT_COLOR {
        WHITE,
        BLACK,
        RED,
        GREEN,
        BLUE,
        YELLOW,
        MAGENTA,
        CYAN
    }

    /**
     * The four maps translate the local caption enums to the library's TextFormat values.
     */
    static Map<CC_FONT_SIZE,TextFormat.Size> TEXT_FORMAT_SIZE_MAP = new HashMap<CC_FONT_SIZE, TextFormat.Size>();

    static {

        TEXT_FORMAT_SIZE_MAP.put(CC_FONT_SIZE.SMALL, TextFormat.Size.SMALL);
        TEXT_FORMAT_SIZE_MAP.put(CC_FONT_SIZE.MEDIUM, TextFormat.Size.MEDIUM);
        TEXT_FORMAT_SIZE_MAP.put(CC_FONT_SIZE.LARGE, TextFormat.Size.LARGE);
    }

    static Map<CC_FONT_COLOR,TextFormat.Color> TEXT_FORMAT_COLOR_MAP = new HashMap<CC_FONT_COLOR, TextFormat.Color>();

    static {

        // WHITE and CYAN map to the bright variants; the other colours map by name.
        TEXT_FORMAT_COLOR_MAP.put(CC_FONT_COLOR.WHITE, TextFormat.Color.BRIGHT_WHITE);
        TEXT_FORMAT_COLOR_MAP.put(CC_FONT_COLOR.BLACK, TextFormat.Color.BLACK);
        TEXT_FORMAT_COLOR_MAP.put(CC_FONT_COLOR.RED, TextFormat.Color.RED);
        TEXT_FORMAT_COLOR_MAP.put(CC_FONT_COLOR.GREEN, TextFormat.Color.GREEN);
        TEXT_FORMAT_COLOR_MAP.put(CC_FONT_COLOR.BLUE, TextFormat.Color.BLUE);
        TEXT_FORMAT_COLOR_MAP.put(CC_FONT_COLOR.YELLOW, TextFormat.Color.YELLOW);
        TEXT_FORMAT_COLOR_MAP.put(CC_FONT_COLOR.MAGENTA, TextFormat.Color.MAGENTA);
        TEXT_FORMAT_COLOR_MAP.put(CC_FONT_COLOR.CYAN, TextFormat.Color.BRIGHT_CYAN);
    }

    static Map<CC_FONT_STYLE,TextFormat.Font> TEXT_FORMAT_STYLE_MAP = new HashMap<CC_FONT_STYLE, TextFormat.Font>();

    static {

        TEXT_FORMAT_STYLE_MAP.put(CC_FONT_STYLE.MONOSPACED_WITH_SERIFS, TextFormat.Font.MONOSPACED_WITH_SERIFS);
        TEXT_FORMAT_STYLE_MAP.put(CC_FONT_STYLE.PROPORTIONAL_WITH_SERIFS, TextFormat.Font.PROPORTIONAL_WITH_SERIFS);
        TEXT_FORMAT_STYLE_MAP.put(CC_FONT_STYLE.MONOSPACED_WITHOUT_SERIFS, TextFormat.Font.MONOSPACED_WITHOUT_SERIFS);
        TEXT_FORMAT_STYLE_MAP.put(CC_FONT_STYLE.PROPORTIONAL_WITHOUT_SERIFS, TextFormat.Font.PROPORTIONAL_WITHOUT_SERIFS);
        TEXT_FORMAT_STYLE_MAP.put(CC_FONT_STYLE.CASUAL, TextFormat.Font.CASUAL);
        TEXT_FORMAT_STYLE_MAP.put(CC_FONT_STYLE.CURSIVE, TextFormat.Font.CURSIVE);
        TEXT_FORMAT_STYLE_MAP.put(CC_FONT_STYLE.SMALL_CAPITALS, TextFormat.Font.SMALL_CAPITALS);
    }

    static Map<CC_FONT_EFFECT,TextFormat.FontEdge> TEXT_FORMAT_EFFECT_MAP = new HashMap<CC_FONT_EFFECT, TextFormat.FontEdge>();

    static {

        // Effects map to edge styles: embossed to raised, debossed to depressed, outline to
        // uniform, drop shadow to right-hand shadow.
        TEXT_FORMAT_EFFECT_MAP.put(CC_FONT_EFFECT.REGULAR, TextFormat.FontEdge.DEFAULT);
        TEXT_FORMAT_EFFECT_MAP.put(CC_FONT_EFFECT.EMBOSSED, TextFormat.FontEdge.RAISED);
        TEXT_FORMAT_EFFECT_MAP.put(CC_FONT_EFFECT.DEBOSSED, TextFormat.FontEdge.DEPRESSED);
        TEXT_FORMAT_EFFECT_MAP.put(CC_FONT_EFFECT.OUTLINE, TextFormat.FontEdge.UNIFORM);
        TEXT_FORMAT_EFFECT_MAP.put(CC_FONT_EFFECT.DROP_SHADOW, TextFormat.FontEdge.DROP_SHADOW_RIGHT);
    }
    /**
     * Each index outside its enum's range, such as a font size of 5, leaves that property
     * unchanged, as do negative opacities. The style is pushed only while captions are visible;
     * otherwise enabling captions applies it later.
     */
    private void _setCCTextStyle(int fontStyle, int fontSize, int fontEdge, int fontColor, int backgroundColor, int fillColor, int edgeColor, int fgOpacityRatio, int bgOpacityRatio, int fillOpacityRatio)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fontStyle >= 0 && fontStyle < CC_FONT_STYLE.values().length) {
                    textFormatBuilder.setFont(TEXT_FORMAT_STYLE_MAP.get(CC_FONT_STYLE.values()[fontStyle]));
                }
                if (fontSize >= 0 && fontSize < CC_FONT_SIZE.values().length) {
                    textFormatBuilder.setSize(TEXT_FORMAT_SIZE_MAP.get(CC_FONT_SIZE.values()[fontSize]));
                }
                if (fontEdge >= 0 && fontEdge < CC_FONT_EFFECT.values().length) {
                    textFormatBuilder.setFontEdge(TEXT_FORMAT_EFFECT_MAP.get(CC_FONT_EFFECT.values()[fontEdge]));
                }
                if (fontColor >= 0 && fontColor < CC_FONT_COLOR.values().length) {
                    textFormatBuilder.setFontColor(TEXT_FORMAT_COLOR_MAP.get(CC_FONT_COLOR.values()[fontColor]));
                }
                if (backgroundColor >= 0 && backgroundColor < CC_FONT_COLOR.values().length) {
                    textFormatBuilder.setBackgroundColor(TEXT_FORMAT_COLOR_MAP.get(CC_FONT_COLOR.values()[backgroundColor]));
                }
                if (fillColor >= 0 && fillColor < CC_FONT_COLOR.values().length) {
                    textFormatBuilder.setFillColor(TEXT_FORMAT_COLOR_MAP.get(CC_FONT_COLOR.values()[fillColor]));
                }
                if (edgeColor >= 0 && edgeColor < CC_FONT_COLOR.values().length) {
                    textFormatBuilder.setEdgeColor(TEXT_FORMAT_COLOR_MAP.get(CC_FONT_COLOR.values()[edgeColor]));
                }

                if (fgOpacityRatio >= 0) {
                    textFormatBuilder.setFontOpacity(fgOpacityRatio);
                }
                if (bgOpacityRatio >= 0) {
                    textFormatBuilder.setBackgroundOpacity(bgOpacityRatio);
                }
                if (fillOpacityRatio >= 0) {
                    textFormatBuilder.setFillOpacity(fillOpacityRatio);
                }

                if (isMediaPlayerStateValid() && mediaPlayer.getCCVisibility() == MediaPlayer.Visibility.VISIBLE)
                {
                    mediaPlayer.setCCStyle(textFormatBuilder.toTextFormat());
                }
            }
        });
    }

    private void _resetCCTextStyle()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Must match the field's initial arguments so a reset gives the same style as a
                // fresh instance.
                textFormatBuilder = new TextFormatBuilder(
                        TextFormat.Font.DEFAULT,
                        TextFormat.Size.DEFAULT,
                        TextFormat.FontEdge.DEFAULT,
                        TextFormat.Color.DEFAULT,
                        TextFormat.Color.DEFAULT,
                        TextFormat.Color.DEFAULT,
                        TextFormat.Color.DEFAULT,
                        -1, -1, -1, "7.5%"
                );

                if (isMediaPlayerStateValid() && mediaPlayer.getCCVisibility() == MediaPlayer.Visibility.VISIBLE)
                {
                    mediaPlayer.setCCStyle(textFormatBuilder.toTextFormat());
                }
            }
        });
    }

    private void _setVolume(final float fVolume) {
        Log.d(TAG, "_setVolume: " + fVolume);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fraction becomes a percentage, so 0.5 gives 50; values of 0 or less are
                // ignored and leave m_nCurrentVolume as it was.
                if (mediaPlayer != null && fVolume > 0) {
                    m_nCurrentVolume = (int) (fVolume * 100);
                    mediaPlayer.setVolume(m_nCurrentVolume);
                }
            }
        });
    }

    /**
     * Stored on the UI thread and applied at the next PREPARED, so the item already playing keeps
     * its current ABR settings.
     */
    private void _setupAbrParameters(final int nMinBitRate, final int nMaxBitRate, final int nInitialBitRate, final int nPolicy) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_AbrParams == null) {
                    m_AbrParams = new AdaptiveBitRateParams();
                }

                m_AbrParams.minBitRate = nMinBitRate;
                m_AbrParams.maxBitRate = nMaxBitRate;
                m_AbrParams.initialBitRate = nInitialBitRate;
                m_AbrParams.policy = nPolicy;
            }
        });
    }

    /**
     * Replaces the parameters used at the next PREPARED; the item already playing is unaffected.
     */
    private void _setupBufferingParameters(final int nInitialBufferTimeMs, final int nPlayBufferTimeMs) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initialBufferingParams = BufferControlParameters.createDual(nInitialBufferTimeMs, nPlayBufferTimeMs);
            }
        });
    }

    private void _setupAdPolicy(final boolean bPlayPreRoll, final boolean bAllowFastForward, final boolean bAllowRewind, final boolean bAllowSkipAfterWatched, final int nAdTrapDurationSec, final int nAdForgivenessSec) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The factory is built and registered only on the first call; later calls just
                // update the policy selector's static settings.
                if (advertisingFactory == null) {
                    advertisingFactory = createCustomAdvertisingFactory();

                    if (mediaPlayer != null) {
                        Log.d(TAG, "Registering ad client factory");
                        mediaPlayer.registerAdClientFactory(advertisingFactory);
                    }
                }

                if (advertisingFactory != null) {
                    AdobeTvsdkAdPolicySelector.SetPlayPreRoll(bPlayPreRoll);
                    AdobeTvsdkAdPolicySelector.SetSkipAfterWatched(bAllowSkipAfterWatched);
                    AdobeTvsdkAdPolicySelector.SetAdForgivenessSec(nAdForgivenessSec);
                    AdobeTvsdkAdPolicySelector.SetTrapDurationSec(nAdTrapDurationSec);
                }

                m_bAllowSeekDuringAdBreak = bAllowFastForward && bAllowRewind;
            }
        });
    }

    // track selection
    private void _selectAudioTrack(final int nID) {
        // nID is the track's position in the item's audio list, the same id fetchAudioTracks
        // reports; native code hears of the change only if selection succeeds.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isMediaPlayerStateValid() || mediaPlayer.getCurrentItem() == null) {
                    return;
                }
                MediaPlayerItem mediaPlayerItem = mediaPlayer.getCurrentItem();
                List<AudioTrack> audioTracks = mediaPlayerItem.getAudioTracks();
                if (audioTracks != null && nID < audioTracks.size()) {
                    final AudioTrack audioTrack = audioTracks.get(nID);
                    if (audioTrack != null) {
                        if (mediaPlayer.getCurrentItem().selectAudioTrack(audioTrack)) {
                            nativeActiveAudioTrackId(nativePointer, nID);
                        } else {
                            Log.d(TAG, "_selectAudioTrack: failed to load audio track " + nID);
                        }
                    }
                }
            }
        });
    }

    private void _selectClosedCaptionsTrack(final int nID) {
        // nID is the position in the full track list, inactive tracks included, which matches the
        // ids fetchClosedCaptionsTracks sends; only active tracks can be selected, and success
        // also styles and shows captions.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isMediaPlayerStateValid() || mediaPlayer.getCurrentItem() == null) {
                    return;
                }
                MediaPlayerItem mediaPlayerItem = mediaPlayer.getCurrentItem();
                List<ClosedCaptionsTrack> ccTracks = mediaPlayerItem.getClosedCaptionsTracks();
                if (ccTracks != null && nID < ccTracks.size()) {
                    final ClosedCaptionsTrack ccTrack = ccTracks.get(nID);
                    if (ccTrack != null && ccTrack.isActive()) {
                        if (mediaPlayer.getCurrentItem().selectClosedCaptionsTrack(ccTrack)) {
                            nativeActiveClosedCaptionsTrackId(nativePointer, nID);
                            mediaPlayer.setCCStyle(textFormatBuilder.toTextFormat());
                            mediaPlayer.setCCVisibility(MediaPlayer.Visibility.VISIBLE);
                        } else {
                            Log.d(TAG, "_selectClosedCaptionsTrack: failed to load closed captions track " + nID);
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies the provider's playback figures into the shared metrics as ints; when the player or
     * provider is unavailable the previous values are returned.
     */
    public QoSMetrics _getQoSMetrics() {

        if (isMediaPlayerStateValid() && mediaQosProvider != null && mediaQosProvider.getPlaybackInformation() != null) {
            PlaybackInformation playbackInfo = mediaQosProvider.getPlaybackInformation();

            m_QoSMetrics.nAverageBitRatePerSec = (int) playbackInfo.getBitrate();
            m_QoSMetrics.nTimeToFailMs = (int) playbackInfo.getTimeToFail();
            m_QoSMetrics.nTimeToLoadMs = (int) playbackInfo.getTimeToLoad();
            m_QoSMetrics.nTimeToStartMs = (int) playbackInfo.getTimeToStart();
            m_QoSMetrics.nEmptyBufferCount = (int) playbackInfo.getEmptyBufferCount();
            m_QoSMetrics.nDroppedFrameCount = (int) playbackInfo.getDroppedFrameCount();
            m_QoSMetrics.nTotalBufferingTimeMs = (int) playbackInfo.getBufferingTime();
            m_QoSMetrics.nFrameRatePerSec = (int) playbackInfo.getFrameRate();
            m_QoSMetrics.nBufferLengthSecs = (int) playbackInfo.getBufferLength();
        }

        return m_QoSMetrics;
    }

    private boolean _isLive() {
        // The ternary binds after the && chain, so the result is false without a player, in any
        // state outside isMediaPlayerStateValid, or with no current item.
        return (mediaPlayer != null && isMediaPlayerStateValid()
                && (mediaPlayer.getCurrentItem() != null) ? mediaPlayer.getCurrentItem().isLive() : false);
    }

    public String _getVersion() {
        return Version.getVersion();
    }

    /**
     * The first call sets the list outright; later calls append non-empty tag lists without
     * removing duplicates, and a null or empty list leaves existing tags unchanged.
     */
    public void _subscribeToHLSTags(String[] hlsTags) {

        String[] previousHLSTags = PSDKConfig.getSubscribedTags(); // get previous subscribed tags

        if (previousHLSTags != null) { // we already have some tags subscribed
            if (hlsTags != null && hlsTags.length > 0) { // if add new to existing
                List<String> list = new ArrayList<String>(Arrays.asList(previousHLSTags));
                list.addAll(Arrays.asList(hlsTags));
                PSDKConfig.setSubscribedTags(list.toArray(new String[0]));
            }
        } else { // first time called
            PSDKConfig.setSubscribedTags(hlsTags);
        }
    }

    public boolean _isMuted() {
        return m_bIsMuted;
    }

    /**
     * Muting sets volume 0 without touching m_nCurrentVolume, so unmuting restores the last
     * _setVolume level.
     */
    public void _mute(final boolean set) {
        Log.d(TAG, "_mute: " + set);
        m_bIsMuted = set;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(set ? 0 : m_nCurrentVolume);
                }
            }
        });

    }

    private void _setCustomAdSupported(boolean bEnabled) {
        m_bIsCustomAdSupported = bEnabled;
    }

    private void _setChapterHeartbeatRate(int nChapterHbRateSec) {
        m_nChapterHbRateSec = (nChapterHbRateSec < 0 ? 0 : nChapterHbRateSec);
    }

    private void DebugHeader() {
        Log.d(TAG, "/////////////////////////////////////////////");
        if (deviceInfo != null) {
            Log.d(TAG, "Version: " + Version.getVersion() + " - " + Version.getType());
            Log.d(TAG, "ID: " + deviceInfo.getId());
            Log.d(TAG, "OS: " + deviceInfo.getOS() + ", SDK: " + deviceInfo.getSDK());
            Log.d(TAG, "Resolution: " + deviceInfo.getWidthPixels() + "x" + deviceInfo.getHeightPixels());
            Log.d(TAG, "Device model: " + _getDeviceModel());
            Log.d(TAG, "Device version: " + _getDeviceVersion());
            Log.d(TAG, "Device id: " + _getDeviceId());
        }
        Log.d(TAG, "/////////////////////////////////////////////");
    }

    /**
     * Sizes the view from the video aspect ratio and centres it in the rectangle with margins.
     * Example: a 1920x1080 rectangle and 4:3 video give 1440x1080 at x+240 for fit, and 1920x1440
     * at y-180 for fill. An unmatched policy leaves a 0x0 size.
     */
    public void setPlayerRectangle(int x, int y, int width, int height, View videoView, VideoScalingPolicy scalingPolicy) {
        float requestedAspectRatio = (float) width / (float) height;

        int realw = 0;
        int realh = 0;

        switch (scalingPolicy) {
            /**
             *
             * Scale to largest possible size, respecting video aspect ratio, filling the entire rectangle. Will draw outside the rectangle for
             * the lesser dimension if required. Intact aspect ratio enforced. Rectangle populated completely, portions of video will be seen
             * outside the drawing rectangle in the unconstrained direction if required.
             */
            case SCALE_FILL:
                if (videoAspectRatio <= requestedAspectRatio) //the video ratio is smaller ie. more tall/narrow than the ui
                {
                    realw = width;
                    realh = (int) (width / videoAspectRatio);
                } else {
                    realw = (int) (height * videoAspectRatio);
                    realh = height;
                }
                break;

            /**
             * fill video into playerFrame ignoring aspect ratio, ie. disregard
             * aspect ratio and just fill playerFrame.
             **/
            case SCALE_STRETCH:
                realw = width;
                realh = height;
                break;

            /**
             *
             * Scale to largest possible size respecting video aspect ratio, fully inside rectangle with no cropping.
             * "Letterbox" to fill the rect with centering and black bars on either the sides or the top/bottom if required.
             * Intact aspect ratio is enforced here in all cases.
             */
            case SCALE_FIT:
                if (videoAspectRatio <= requestedAspectRatio) //the video ratio is smaller ie. more tall ( in portrait ) than the ui.
                {
                    realh = height;
                    realw = (int) (height * videoAspectRatio);
                } else {
                    realw = width;
                    realh = (int) (width / videoAspectRatio);
                }
                break;

            default:
                break;
        }
        int realx = x + (width - realw) / 2;
        int realy = y + (height - realh) / 2;
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(realw, realh);
        videoParams.leftMargin = realx;
        videoParams.topMargin = realy;
        if (videoView != null) {
            videoView.setLayoutParams(videoParams);
        }
    }

    /**
     * Masking with 0xFF stops negative bytes from sign-extending; for example bytes 0x1F, 0xA0
     * give "1FA0".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private void checkClosedCaptions() {
        if (isMediaPlayerStateValid() && !m_bCCAvailableMsgSent) {

            boolean isCCAvailable = false;

            MediaPlayerItem currentItem = mediaPlayer.getCurrentItem();
            if (currentItem != null && currentItem.hasClosedCaptions()) {

                List<ClosedCaptionsTrack> tracks = currentItem.getClosedCaptionsTracks();
                for (ClosedCaptionsTrack track : tracks) {
                    if (track.isActive()) {
                        isCCAvailable = true;
                        break;
                    }
                }

            }

            nativeOnClosedCaptionsAvailability(nativePointer, isCCAvailable);
        }
    }

    /**
     * True only for PLAYING, PAUSED, READY, COMPLETE, PREPARED and INITIALIZED; false for a null
     * player and every other state, including IDLE, PREPARING, ERROR, SUSPENDED and RELEASED.
     */
    private boolean isMediaPlayerStateValid() {
        boolean state = false;
        if (mediaPlayer != null) {
            if (mediaPlayer.getStatus() != MediaPlayer.PlayerState.PLAYING
                    && mediaPlayer.getStatus() != MediaPlayer.PlayerState.PAUSED
                    && mediaPlayer.getStatus() != MediaPlayer.PlayerState.READY
                    && mediaPlayer.getStatus() != MediaPlayer.PlayerState.COMPLETE
                    && mediaPlayer.getStatus() != MediaPlayer.PlayerState.PREPARED
                    && mediaPlayer.getStatus() != MediaPlayer.PlayerState.INITIALIZED) {
                state = false;
            } else {
                state = true;
            }
        }
        return state;
    }

    private enum VideoType {
        HLS,
        SMOOTH_STREAMING,
        DASH,
        OTHER
    }

    /**
     * Ordinals are sent to native code by nativeOnPlayerStateChanged, so reordering changes the
     * numbers native code receives.
     */
    enum PlayerStatus {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        READY,
        PLAYBACK_START,
        PLAYBACK_COMPLETE,
        PLAYING,
        PAUSED,
        SEEK_START,
        SEEK_COMPLETE,
        BUFFER_START,
        BUFFER_COMPLETE,
        PLAYBACK_ERROR,
        RELEASED,
        SUSPENDED
    }

    /**
     * Ordinals match the ints accepted by _setVideoScalingPolicy.
     */
    public enum VideoScalingPolicy {
        SCALE_FILL,
        SCALE_STRETCH,
        SCALE_FIT
    }

    /**
     * Ordinals are compared with the policy int stored by _setupAbrParameters.
     */
    public enum ABRPolicy {
        ABR_POLICY_NONE,
        ABR_POLICY_CONSERVATIVE,
        ABR_POLICY_MODERATE,
        ABR_POLICY_AGGRESSIVE
    }

    /**
     * Compared with nativeGetBackgroundResumePolicy; releaseSurface acts only on
     * ONRESUME_PAUSE_PLAYBACK.
     */
    public enum VideoResumePolicy {
        ONRESUME_KEEP_STATE,
        ONRESUME_START_PLAYBACK,
        ONRESUME_PAUSE_PLAYBACK,
        ONRESUME_STOP_PLAYBACK
    }

    public class QoSMetrics {
        public int nTimeToFailMs;
        public int nTimeToLoadMs;
        public int nTimeToStartMs;
        public int nEmptyBufferCount;
        public int nDroppedFrameCount;
        public int nTotalBufferingTimeMs;
        public int nFrameRatePerSec;
        public int nAverageBitRatePerSec;
        public int nBufferLengthSecs;
        public int nProfileChangeCount;
    }

    public class AuditudeParams {

        public long zoneId = 0;
        public String mediaId = "";
        public String domain = "";
        public String userAgent = "";
        public boolean isCRSEnabled = false;
        public boolean isFailoverEnabled = false;
        public HashMap<String, String> targetingParametersMap;
        public HashMap<String, String> customParametersMap;
    }

    public class HeartbeatParams {
        public String trackingServer = "";
        public String jobId = "";
        public String publisher = "";
        public String playerName = "";
        public String channel = "";
        public String mediaName = "";
        public String mediaId = "";
        public boolean useSSL = false;
        /**
         * 10.0 until set; stopHeartbeat sets it to 0.0, so no chapter markers are built until
         * _setMediaHeartbeatVariables runs again.
         */
        public double videoDurationSeconds = 10.0;
    }

    public class AdaptiveBitRateParams {

        public int minBitRate;
        public int maxBitRate;
        public int initialBitRate;
        public int policy;
    }

    /**
     * Implemented on the native side; each takes nativePointer as its first argument.
     */
    native int nativeGetBackgroundResumePolicy(long pointer);

    native void nativeOnPlayerError(long pointer, String errorMessage);

    native void nativeOnPlayerStateChanged(long pointer, boolean bAvailable, int state);

    native void nativeOnClosedCaptionsAvailability(long pointer, boolean bAvailable);

    native void nativeActiveAudioTrackId(long pointer, int nTrackId);

    native void nativeActiveClosedCaptionsTrackId(long pointer, int nTrackId);

    native void nativeAdStarted(long pointer, int adId, long durationMS);

    native void nativeAdCompleted(long pointer, int adId);

    native void nativeAdBreakStarted(long pointer, int breakType, int numAds, int startTimeSec, int durationSec);

    native void nativeAdBreakProgress(long pointer, int positionMs);

    native void nativeAdBreakCompleted(long pointer, int breakType);

    /**
     * The arrays are parallel, one entry per active caption track.
     */
    native void nativeUpdateClosedCaptionsTracks(long pointer, int[] idArray, int[] typeArray, String[] titleArray, boolean[] isValidArray, int selectedId, boolean msgAvailable);

    native void nativeUpdateAudioTracks(long pointer, int[] idArray, String[] titleArray, int selectedId);

    /**
     * Start times and durations in whole seconds, plus the content duration without ads.
     */
    native void nativeUpdateAdBreaks(long pointer, int[] timeArray, int[] durArray, int mediaDuration);

    native void nativeOnSeekEvent(long pointer, boolean seekStart, long fromPosMS, long toPosMS);

    native void nativeOnSubscribedTagReceived(long pointer, String tag, String metadata, long timeSeconds);

    native void nativeCustomAdStarted(long pointer);

    native void nativeCustomAdCompleted(long pointer);

    native void nativeCustomAdProgress(long pointer, int positionMs);

    native void nativeCustomAdClickURL(long pointer, String url);

    native void nativeCustomAdError(long pointer, String errorMessage);

    native void nativeCustomAdIsPlaying(long pointer);

    native void nativeCustomAdIsPaused(long pointer);

    native void nativeSaveSCTE35Message(long pointer, int timeSeconds, String message);

    /**
     * Sends completion and then session end before dropping the heartbeat, and clears the
     * per-media values; the tracking server settings and chapter variables are kept.
     */
    private void stopHeartbeat() {

        if (_heartbeat != null) {
            trackHeartbeatEvent(HeartbeatEvent.COMPLETE);
            trackHeartbeatEvent(HeartbeatEvent.SESSION_END);
            _heartbeat = null;

            m_HeartbeatParams.mediaName = "";
            m_HeartbeatParams.mediaId = "";
            m_HeartbeatParams.videoDurationSeconds = 0.0;
            heartbeatVideoVariablesMap = new HashMap<String, String>();
        }
    }

    /**
     * Without a tracking server no heartbeat is created and all tracking stays off. Markers start
     * at 1 s and step by the chapter rate: rate 5 with a 22 s duration gives 1, 6, 11, 16, 21.
     */
    private void setupHeartbeat() {

        Log.d(TAG, "Setting up heartbeat: ");
        Log.d(TAG, "    trackingServer: " + m_HeartbeatParams.trackingServer);
        Log.d(TAG, "    publisher:      " + m_HeartbeatParams.publisher);
        Log.d(TAG, "    channel:        " + m_HeartbeatParams.channel);
        Log.d(TAG, "    playerName:     " + m_HeartbeatParams.playerName);
        Log.d(TAG, "    mediaName:      " + m_HeartbeatParams.mediaName);
        Log.d(TAG, "    mediaId:        " + m_HeartbeatParams.mediaId);
        Log.d(TAG, "    mediaDuration:  " + m_HeartbeatParams.videoDurationSeconds);
        Log.d(TAG, "    useSSL:         " + m_HeartbeatParams.useSSL);


        if (m_HeartbeatParams.trackingServer == null || m_HeartbeatParams.trackingServer.isEmpty()) {
            // Don't create heartbeat without tracking server
            return;
        }

        MediaHeartbeatConfig mediaHeartbeatConfig = new MediaHeartbeatConfig();
        mediaHeartbeatConfig.trackingServer = m_HeartbeatParams.trackingServer;
        mediaHeartbeatConfig.channel = m_HeartbeatParams.channel;
        mediaHeartbeatConfig.ovp = m_HeartbeatParams.publisher;
        mediaHeartbeatConfig.playerName = m_HeartbeatParams.playerName;
        mediaHeartbeatConfig.ssl = m_HeartbeatParams.useSSL;
        mediaHeartbeatConfig.debugLogging = false;


        _heartbeat = new MediaHeartbeat(this, mediaHeartbeatConfig);

        // Populate chapter data for heartbeat events.
        chapterMarkers.clear();
        chapterMarkerIndex = 0;

        trackHeartbeatEvent(HeartbeatEvent.SESSION_START);

        if (m_nChapterHbRateSec > 0) {
            Log.d(TAG,"Chapter heartbeat rate is " + m_nChapterHbRateSec + " seconds");
            double intervalSize = m_nChapterHbRateSec;
            double marker = 1;
            while (marker < m_HeartbeatParams.videoDurationSeconds) {
                chapterMarkers.add(marker);
                marker += intervalSize;
            }
        }
        else
        {
            Log.d(TAG,"Chapter heartbeat rate is zero - no chapters created");
        }
    }

    /**
     * Returns the index of the first marker later than the playhead, or -1 if none; indexOf is
     * enough because markers are strictly increasing.
     */
    private int GetNextMarkerIndex(double playtimeSeconds) {
        // Find the next chapter marker relative to the current video playhead position.
        int index = -1;
        for (Double marker : chapterMarkers) {
            if (marker > playtimeSeconds) {
                index = chapterMarkers.indexOf(marker);
                break;
            }
        }
        return index;
    }

    /**
     * Builds fresh Auditude settings from m_AuditudeParams on each call; targeting and custom
     * parameters are attached only when their maps were set.
     */
    private void setupAdvertising() {
        auditudeSettings = new AuditudeSettings();
        Metadata targetingParams = new MetadataNode();
        Metadata customParams = new MetadataNode();

        Log.d(TAG, "Setting up advertising: ");
        Log.d(TAG, "    zoneId:            " + m_AuditudeParams.zoneId);
        Log.d(TAG, "    mediaId:           " + m_AuditudeParams.mediaId);
        Log.d(TAG, "    domain:            " + m_AuditudeParams.domain);
        Log.d(TAG, "    isCRSEnabled:      " + ((m_AuditudeParams.isCRSEnabled) ? "true" : "false"));
        Log.d(TAG, "    isFailoverEnabled: " + ((m_AuditudeParams.isFailoverEnabled) ? "true" : "false"));
        Log.d(TAG, "    userAgent:         " + (m_AuditudeParams.userAgent));

        auditudeSettings.setZoneId(Long.toString(m_AuditudeParams.zoneId));
        auditudeSettings.setSignalingMode(AdSignalingMode.DEFAULT);
        auditudeSettings.setDefaultMediaId(m_AuditudeParams.mediaId);
        auditudeSettings.setMediaId(m_AuditudeParams.mediaId);
        auditudeSettings.setDomain(m_AuditudeParams.domain);
        auditudeSettings.setCreativeRepackagingEnabled(m_AuditudeParams.isCRSEnabled);
        auditudeSettings.setFallbackOnInvalidCreativeEnabled(m_AuditudeParams.isFailoverEnabled);
        auditudeSettings.setUserAgent(m_AuditudeParams.userAgent);

        if (m_AuditudeParams.targetingParametersMap != null) {
            for (Map.Entry<String, String> param : m_AuditudeParams.targetingParametersMap.entrySet()) {
                Log.d(TAG, "    " + param.getKey() + ":" + param.getValue());
                targetingParams.setValue(param.getKey(), param.getValue());
            }
            auditudeSettings.setTargetingParameters(targetingParams);
        }
        if (m_AuditudeParams.customParametersMap != null) {
            for (Map.Entry<String, String> param : m_AuditudeParams.customParametersMap.entrySet()) {
                Log.d(TAG, "    " + param.getKey() + ":" + param.getValue());
                customParams.setValue(param.getKey(), param.getValue());
            }
            auditudeSettings.setCustomParameters(customParams);
        }
    }

    // media info
    private void fetchAdBreaks() {

        // Sends ad break times and durations in seconds and a duration without ads. Example: a
        // 600000 ms range with two 30000 ms breaks gives mediaDuration 540000, sent as 540.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mediaPlayer == null || !isMediaPlayerStateValid())
                    return;

                TimeRange timeRange = mediaPlayer.getPlaybackRange();
                Timeline<TimelineMarker> timeline = mediaPlayer.getTimeline();

                Log.d(TAG, "Media begin time: " + timeRange.getBegin());
                Log.d(TAG, "Media end time: " + timeRange.getEnd());
                Log.d(TAG, "Media duration: " + timeRange.getDuration());

                if (timeline != null) {
                    Iterator<TimelineMarker> it = timeline.timelineMarkers();
                    long totalAdDuration = 0;
                    ArrayList<Long> tmpTimes = new ArrayList<Long>();
                    ArrayList<Long> tmpDurations = new ArrayList<Long>();
                    while (it.hasNext()) {
                        TimelineMarker timelineMarker = it.next();

                        // exclude adbreaks of zero duration from total values.
                        if (timelineMarker.getDuration() != 0) {

                            Log.d(TAG, "fetchAdBreaks () - duration: " + timelineMarker.getDuration() + ", start time: " + timelineMarker.getTime());

                            tmpTimes.add(timelineMarker.getTime());
                            tmpDurations.add(timelineMarker.getDuration());
                            totalAdDuration += timelineMarker.getDuration();
                        } else {
                            Log.d(TAG, "fetchAdBreaks () - excluding duration: " + timelineMarker.getDuration() + ", start time: " + timelineMarker.getTime());
                        }
                    }

                    int[] timeArray = new int[tmpTimes.size()];
                    int[] durArray = new int[tmpDurations.size()];

                    for (int i = 0; i < tmpTimes.size(); i++) {

                        // convert ad timeline to local time and also convert to seconds for sending across the native boundary
                        timeArray[i] = (int) (mediaPlayer.convertToLocalTime(tmpTimes.get(i)) / SEC2MSEC);
                        durArray[i] = (int) (tmpDurations.get(i) / SEC2MSEC);
                        Log.d(TAG, "fetchAdBreak () [converted] - duration: " + durArray[i] + ", start time: " + timeArray[i]);
                    }

                    mediaDuration = timeRange.getDuration() - totalAdDuration;
                    Log.d(TAG, "recalculated media duration without ad breaks : " + mediaDuration);

                    nativeUpdateAdBreaks(nativePointer, timeArray, durArray, (int) (mediaDuration / SEC2MSEC));
                } else {
                    nativeUpdateAdBreaks(nativePointer, new int[0], new int[0], (int) (mediaDuration / SEC2MSEC));
                }
            }
        });
    }

    private void fetchAudioTracks() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer == null || !isMediaPlayerStateValid() || mediaPlayer.getCurrentItem() == null) {
                    return;
                }

                MediaPlayerItem mediaPlayerItem = mediaPlayer.getCurrentItem();
                List<AudioTrack> audioTracks = mediaPlayerItem.getAudioTracks();

                if (audioTracks != null) {
                    Iterator<AudioTrack> it = audioTracks.iterator();

                    class AudioTrackInfo {

                        int _id;
                        String _title;

                        AudioTrackInfo(int id, String title) {
                            this._id = id;
                            this._title = title;

                            // Empty names are sent as "Unknown"; the same rule applies to caption
                            // tracks.
                            if (_title.isEmpty()) {
                                _title = "Unknown";
                            }
                        }
                    }

                    ArrayList<AudioTrackInfo> tracksList = new ArrayList<AudioTrackInfo>();

                    int id = 0;
                    // Stays Integer.MAX_VALUE when no track is the selected one, since tracks are
                    // matched by identity; ids are list positions, which _selectAudioTrack relies
                    // on.
                    int selectedId = Integer.MAX_VALUE;
                    while (it.hasNext()) {
                        AudioTrack audioTrack = it.next();
                        boolean isSelectedTrack = (audioTrack == mediaPlayerItem.getSelectedAudioTrack());
                        if (isSelectedTrack) {
                            selectedId = id;
                        }

                        Log.d(TAG, "fetchAudioTracks() id: " + id + ", title: " + audioTrack.getName() + ", is selected: " + isSelectedTrack);
                        tracksList.add(new AudioTrackInfo(id, audioTrack.getName()));
                        id++;
                    }

                    int[] idArray = new int[tracksList.size()];
                    String[] titleArray = new String[tracksList.size()];

                    for (int i = 0; i < tracksList.size(); i++) {
                        idArray[i] = tracksList.get(i)._id;
                        titleArray[i] = tracksList.get(i)._title;
                    }

                    nativeUpdateAudioTracks(nativePointer, idArray, titleArray, selectedId);
                } else {
                    // A missing track list sends empty arrays with 0 as the selected id.
                    nativeUpdateAudioTracks(nativePointer, new int[0], new String[0], 0);
                }

            }
        });

    }

    private void fetchClosedCaptionsTracks() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!isMediaPlayerStateValid() || mediaPlayer.getCurrentItem() == null) {
                    return;
                }

                MediaPlayerItem mediaPlayerItem = mediaPlayer.getCurrentItem();
                if (mediaPlayerItem == null || !mediaPlayerItem.hasClosedCaptions()) {
                    // No captions sends empty arrays and says availability still needs reporting.
                    nativeUpdateClosedCaptionsTracks(nativePointer, new int[0], new int[0], new String[0], new boolean[0], 0, true);
                    return;
                }

                List<ClosedCaptionsTrack> ccTracks = mediaPlayerItem.getClosedCaptionsTracks();
                if (ccTracks != null) {

                    Iterator<ClosedCaptionsTrack> it = ccTracks.iterator();

                    class ClosedCaptionsTrackInfo {
                        int _id;
                        int _type;
                        boolean _isValid;
                        String _title;

                        ClosedCaptionsTrackInfo(int id, int type, boolean isValid, String title) {
                            this._id = id;
                            this._type = type;
                            this._isValid = isValid;
                            this._title = title;

                            if (_title.isEmpty()) {
                                _title = "Unknown";
                            }
                        }
                    }

                    ArrayList<ClosedCaptionsTrackInfo> tracksList = new ArrayList<ClosedCaptionsTrackInfo>();

                    int id = 0;
                    int selectedId = Integer.MAX_VALUE;
                    while (it.hasNext()) {
                        ClosedCaptionsTrack ccTrack = it.next();

                        boolean isSelectedTrack = (ccTrack == mediaPlayerItem.getSelectedClosedCaptionsTrack());
                        boolean isValid = ccTrack.isActive();
                        int type = ccTrack.getServiceType();

                        if (isSelectedTrack) {
                            selectedId = id;
                        }

                        Log.d(TAG, "fetchClosedCaptionsTracks() id: " + id + ", title: " + ccTrack.getName() + ", is selected: " + isSelectedTrack + ", is active: " + (isValid ? true : false) + " type: " + type);

                        // Only active tracks are sent, but ids keep their positions: with three
                        // tracks and the middle one inactive, ids 0 and 2 are sent.
                        if (isValid) {
                            tracksList.add(new ClosedCaptionsTrackInfo(id, type, isValid, ccTrack.getName()));
                        }

                        id++;
                    }

                    int[] idArray = new int[tracksList.size()];
                    int[] typeArray = new int[tracksList.size()];
                    String[] titleArray = new String[tracksList.size()];
                    boolean[] isValidArray = new boolean[tracksList.size()];

                    for (int i = 0; i < tracksList.size(); i++) {
                        idArray[i] = tracksList.get(i)._id;
                        typeArray[i] = tracksList.get(i)._type;
                        titleArray[i] = tracksList.get(i)._title;
                        isValidArray[i] = tracksList.get(i)._isValid;
                    }

                    // The last flag is true until a closed-captions custom tag has been seen for
                    // this item.
                    nativeUpdateClosedCaptionsTracks(nativePointer, idArray, typeArray, titleArray, isValidArray, selectedId, !m_bCCAvailableMsgSent);
                }
            }
        });
    }

    /**
     * Only logs each profile's bitrate; nothing is sent to native code.
     */
    private void fetchProfiles() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!isMediaPlayerStateValid() || mediaPlayer.getCurrentItem() == null) {
                    return;
                }

                MediaPlayerItem mediaPlayerItem = mediaPlayer.getCurrentItem();
                if (mediaPlayerItem == null || mediaPlayerItem.getProfiles() == null) {
                    return;
                }

                List<Profile> profiles = mediaPlayerItem.getProfiles();
                Iterator<Profile> it = profiles.iterator();

                while (it.hasNext()) {
                    Profile profile = it.next();
                    if (profile != null) {
                        Log.d(TAG, "fetchProfiles() bitrate: " + profile.getBitrate());
                    }
                }
            }
        });
    }

    private void issueBadURLError() {

        // Fixed code and text reported when _prepareVideo rejects the URL.
        String errorCode = "101000";
        String errorDescription = "URL error";
        String _errorMessage = "[" + errorCode + "] " + errorDescription;
        nativeOnPlayerError(nativePointer, _errorMessage);
    }

    /**
     * Resolvers are chosen from the item's metadata keys, preferring Auditude settings over JSON;
     * with neither, the list is empty and the single resolver is null. Detectors share the live
     * m_AuditudeParams object.
     */
    private AdvertisingFactory createCustomAdvertisingFactory() {
        return new AdvertisingFactory() {
            @Override
            public AdPolicySelector createAdPolicySelector(MediaPlayerItem item) {
                return new AdobeTvsdkAdPolicySelector(item);
            }

            @Override
            public List<ContentResolver> createContentResolvers(MediaPlayerItem item) {
                List<ContentResolver> contentResolvers = new ArrayList<ContentResolver>();

                Metadata metadata = item.getResource().getMetadata();

                if (metadata != null) {
                    if (metadata.containsKey(DefaultMetadataKeys.AUDITUDE_METADATA_KEY.getValue())) {
                        contentResolvers.add(new AuditudeResolver());
                    } else if (metadata.containsKey(DefaultMetadataKeys.JSON_METADATA_KEY.getValue())) {
                        contentResolvers.add(new MetadataResolver());
                    }
                }

                return contentResolvers;
            }

            @Override
            public ContentResolver createContentResolver(MediaPlayerItem item) {
                Metadata metadata = item.getResource().getMetadata();
                if (metadata != null) {
                    if (metadata.containsKey(DefaultMetadataKeys.AUDITUDE_METADATA_KEY.getValue())) {
                        return new AuditudeResolver();
                    } else if (metadata.containsKey(DefaultMetadataKeys.JSON_METADATA_KEY.getValue())) {
                        return new MetadataResolver();
                    } else {
                        return null;
                    }
                }
                return null;
            }

            @Override
            public List<PlacementOpportunityDetector> createOpportunityDetectors(MediaPlayerItem item) {
                List<PlacementOpportunityDetector> opportunityDetectors = new ArrayList<PlacementOpportunityDetector>();
                opportunityDetectors.add(new CustomPlacementOpportunityDetector(m_AuditudeParams));

                return opportunityDetectors;
            }

            @Override
            public PlacementOpportunityDetector createOpportunityDetector(MediaPlayerItem item) {
                return new CustomPlacementOpportunityDetector(m_AuditudeParams);
            }
        };
    }


    /**
     * SCTE-35 tags send their raw value and time in seconds to native code, decoding it only for
     * the log. Tags in the custom list are forwarded whole, and a TYPE of CLOSED-CAPTIONS also
     * reports caption availability.
     */
    private void ProcessTimedMetadataEvent(TimedMetadata timedMetadata) {

        String type = null;
        String scteMetaName = timedMetadata.getName();

        if (scteMetaName.equals("#EXT-OATCLS-SCTE35") || scteMetaName.equals("#EXT-X-SCTE35")) {

            if (timedMetadata.getMetadata() != null) {

                Log.d(TAG, "SCTE35 metadata : " + timedMetadata.getMetadata().toString() + " " + timedMetadata.getTime() + "msec");

                //For tag "#EXT-OATCLS-SCTE35", always use key "DATA"
                //For tag "#EXT-X-SCTE35", always use key "CUE"
                String key = "DATA";
                if(scteMetaName.equals("#EXT-X-SCTE35")) {
                    key = "CUE" ;
                }
                // Entries with time 0 or less, or without the key, are ignored.
                if(timedMetadata.getTime() > 0 && timedMetadata.getMetadata().getValue(key) != null){
                    try {
                        // Decoding only feeds the log; a value that is not Base64 is still saved
                        // below.
                        byte[] decodedBytes = Base64.decode(timedMetadata.getMetadata().getByteArray(key),Base64.DEFAULT);
                        Log.d(TAG, "SCTE35 decoded data: " + bytesToHex(decodedBytes));
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "SCTE35 data is not base64: " + e.getMessage());
                    }
                    nativeSaveSCTE35Message(nativePointer, (int) (timedMetadata.getTime() / SEC2MSEC), timedMetadata.getMetadata().getValue(key));
                }
            }

        } else if (m_CustomHLSTagList.contains(scteMetaName)){

            // forward the subscribed tag name, its metadata and its time (in seconds) to native code
            nativeOnSubscribedTagReceived(nativePointer, scteMetaName, timedMetadata.getMetadata().toString(), timedMetadata.getTime() / SEC2MSEC);

            type = timedMetadata.getMetadata().getValue("TYPE");

            if (type != null && type.equals("CLOSED-CAPTIONS")) { // look for CC tag
                Log.d(TAG, "Found " + scteMetaName + " of type: " + type);
                m_bCCAvailableMsgSent = true;
                nativeOnClosedCaptionsAvailability(nativePointer, true);
            }
        }
    }

    /**
     * Advances at most one marker per call. Example: markers 1, 6, 11, index 0 and 6.5 s fire once
     * to index 1, and the next call at 6.5 s fires again to index 2.
     */
    private void checkChapterTime() {
        double currentTimeSecs = m_nCurrentTime / 1000.0;

        // Once the playhead passes the next chapter marker (outside of ad breaks),
        // close the current chapter and start the next one.
        if (chapterMarkerIndex != -1 &&
                chapterMarkerIndex < chapterMarkers.size() &&
                !m_bIsInAdBreak &&
                currentTimeSecs >= chapterMarkers.get(chapterMarkerIndex)) {
            // ChapterStart runs before the increment, so its chapter object uses the marker just
            // crossed.
            trackHeartbeatEvent(HeartbeatEvent.CHAPTER_COMPLETE);
            trackHeartbeatEvent(HeartbeatEvent.CHAPTER_START);
            chapterMarkerIndex++;
        }
    }

    /**
     * Removing the key from the input keeps the same value from also being sent as a custom
     * variable.
     */
    private void moveToMap(HashMap<String, String> inputMap, String inputMapKey, Map<String, String> outputMap, String outputMapKey) {
        if (inputMap.containsKey(inputMapKey)) {
            String semanticVal = inputMap.remove(inputMapKey);
            outputMap.put(outputMapKey, semanticVal);
        }
    }

    private void trackHeartbeatAdBreakEvent(AdBreak adBreak, boolean isStartEvent) {
        if (_heartbeat != null) {
            if (isStartEvent) {
                if (adBreak != null) {

                    Log.d(TAG, "trackHeartbeatAdBreakEvent adBreak: " + adBreak.toString());

                    final String adBreakPlacementType = ""; //This optional field can be used to define the type of ad break that occurred.  eg "Pre-roll", "Mid-roll", "Post-roll"
                    // The position is the tag plus one, so tag "0" gives 1 and "2" gives 3; a
                    // non-numeric tag falls back to 1.
                    long nTagInt = 1L;
                    try {
                        nTagInt = Long.parseLong(adBreak.getTag()) + 1;
                    } catch (NumberFormatException nfe) {
                        Log.e(TAG, "cannot convert " + adBreak.getTag() + " to an integer");
                    }
                    // Long division truncates before widening, so 125800 ms becomes 125.0.
                    double startTimeLocalSec = adBreak.getLocalTime() / SEC2MSEC;
                    final MediaObject adBreakInfo = MediaHeartbeat.createAdBreakObject(adBreakPlacementType, nTagInt, startTimeLocalSec);
                    _heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakStart, adBreakInfo, null);
                }
            } else {
                _heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakComplete, null, null);
            }
        }
    }

    private void trackHeartbeatAdEvent(Ad ad, AdBreak adBreak, boolean isStartEvent) {

        if (_heartbeat != null) {
            if (isStartEvent) {

                if (ad != null && adBreak != null) {

                    Log.d(TAG, "trackHeartbeatAdEvent ad: " + ad.toString());

                    int nAdId = (int) ad.getId();
                    // Truncated to whole seconds before widening, so 15500 ms gives 15.0.
                    double adDurationSec = ad.getDuration() / SEC2MSEC;

                    // The ad position is not available from the ad object, so infer it
                    // from the ad's place among the ads of its ad break.
                    long adPosition = 1;
                    // The position is 1-based and found by identity; an ad not found in its break
                    // gets the ad count plus one.
                    final Iterator<Ad> adIterator = adBreak.adsIterator();

                    while (adIterator.hasNext()) {
                        final Ad adItem = adIterator.next();
                        if (adItem == ad) break;
                        adPosition++;
                    }

                    MediaObject adInfo = MediaHeartbeat.createAdObject("", Integer.toString(nAdId), adPosition, adDurationSec);
                    _heartbeat.trackEvent(MediaHeartbeat.Event.AdStart, adInfo, null);
                }
            } else {
                _heartbeat.trackEvent(MediaHeartbeat.Event.AdComplete, null, null);
            }
        }
    }

    /**
     * Does nothing without a heartbeat; each event maps to one heartbeat call.
     */
    private void trackHeartbeatEvent(HeartbeatEvent heartbeatEventType) {
        if (_heartbeat != null) {

            switch (heartbeatEventType) {
                case SESSION_START:
                {
                    // Stream type is "live" or "vod" from _isLive, called at INITIALIZED once the
                    // new item is current.
                    final MediaObject mediaInfo = MediaHeartbeat.createMediaObject(m_HeartbeatParams.mediaName,
                            m_HeartbeatParams.mediaId,
                            m_HeartbeatParams.videoDurationSeconds,
                            _isLive() ? "live" : "vod");

                    Map<String, String> standardVideoMetadata = new HashMap<String, String>();

                    //Move the pre-defined media metadata keys from the custom video variables map to the standard video metadata map
                    moveToMap(heartbeatVideoVariablesMap, "a.media.show", standardVideoMetadata, "a.media.show");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.season", standardVideoMetadata, "a.media.season");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.episode", standardVideoMetadata, "a.media.episode");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.asset", standardVideoMetadata, "a.media.asset");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.genre", standardVideoMetadata, "a.media.genre");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.airDate", standardVideoMetadata, "a.media.airDate");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.digitalDate", standardVideoMetadata, "a.media.digitalDate");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.rating", standardVideoMetadata, "a.media.rating");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.originator", standardVideoMetadata, "a.media.originator");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.network", standardVideoMetadata, "a.media.network");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.type", standardVideoMetadata, "a.media.type");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.adLoad", standardVideoMetadata, "a.media.adLoad");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.pass.mvpd", standardVideoMetadata, "a.media.pass.mvpd");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.pass.auth", standardVideoMetadata, "a.media.pass.auth");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.dayPart", standardVideoMetadata, "a.media.dayPart");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.feed", standardVideoMetadata, "a.media.feed");
                    moveToMap(heartbeatVideoVariablesMap, "a.media.format", standardVideoMetadata, "a.media.format");

                    //populate mediaInfo metadata map with standard metadata
                    mediaInfo.setValue("media_standard_content_metadata", standardVideoMetadata);
                    _heartbeat.trackSessionStart(mediaInfo, heartbeatVideoVariablesMap);
                    break;
                }
                case SESSION_END:
                    _heartbeat.trackSessionEnd();
                    break;
                case PLAY:
                    _heartbeat.trackPlay();
                    break;
                case PAUSE:
                    _heartbeat.trackPause();
                    break;
                case SEEK_START:
                    _heartbeat.trackEvent(MediaHeartbeat.Event.SeekStart, null, null);
                    break;
                case SEEK_COMPLETE:
                    _heartbeat.trackEvent(MediaHeartbeat.Event.SeekComplete, null, null);
                    break;
                case BUFFER_START:
                    _heartbeat.trackEvent(MediaHeartbeat.Event.BufferStart, null, null);
                    break;
                case BUFFER_COMPLETE:
                    _heartbeat.trackEvent(MediaHeartbeat.Event.BufferComplete, null, null);
                    break;
                case CHAPTER_START:
                {
                    long playhead = m_nCurrentTime / SEC2MSEC; // convert to seconds
                    MediaObject chapterDataInfo = MediaHeartbeat.createChapterObject(m_HeartbeatParams.mediaName,
                            playhead, m_HeartbeatParams.videoDurationSeconds, chapterMarkers.get(chapterMarkerIndex));
                    _heartbeat.trackEvent(MediaHeartbeat.Event.ChapterStart, chapterDataInfo, heartbeatChapterVideoVariablesMap);
                    break;
                }
                case CHAPTER_COMPLETE:
                    _heartbeat.trackEvent(MediaHeartbeat.Event.ChapterComplete, null, null);
                    break;
                case COMPLETE:
                    _heartbeat.trackComplete();
                    break;
                case BITRATE_CHANGE:
                    _heartbeat.trackEvent(MediaHeartbeat.Event.BitrateChange, null, null);
                    break;
            }
        }
    }

    /**
     * Internal events handed to trackHeartbeatEvent.
     */
    enum HeartbeatEvent {
        SESSION_START,
        SESSION_END,
        PLAY,
        PAUSE,
        SEEK_START,
        SEEK_COMPLETE,
        BUFFER_START,
        BUFFER_COMPLETE,
        CHAPTER_START,
        CHAPTER_COMPLETE,
        COMPLETE,
        BITRATE_CHANGE
    }
}
