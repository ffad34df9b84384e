/*
 * Reports a MediaPlayer's playback, ad and QoS activity to a MediaHeartbeat session, and acts as
 * that heartbeat's delegate for playhead and QoS data. attachMediaPlayer detaches any earlier
 * player, then registers three listeners, builds the heartbeat from the current item's metadata,
 * attaches a QOSProvider and starts a 500 ms Handler loop. The listeners and the loop share a set
 * of flags (session open, seeking, in ad, playhead moved) that decide which heartbeat calls are
 * made. beginTracking opens a session only once, until closeVideo resets the flags. Chapters come
 * either from timeline markers or from item metadata, and the loop maps each playhead position to
 * a chapter, emitting start, complete or skip events.
 */
package com.adobe.mediacore.videoanalytics;

import android.content.Context;
import android.os.Handler;

import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerItem;
import com.adobe.mediacore.MediaPlayerNotification;
import com.adobe.mediacore.Version;
import com.adobe.mediacore.logging.Log;
import com.adobe.mediacore.logging.Logger;
import com.adobe.mediacore.metadata.TimedMetadata;
import com.adobe.mediacore.qos.LoadInfo;
import com.adobe.mediacore.qos.QOSProvider;
import com.adobe.mediacore.timeline.TimelineMarker;
import com.adobe.mediacore.timeline.advertising.Ad;
import com.adobe.mediacore.timeline.advertising.AdBreak;
import com.adobe.mediacore.timeline.advertising.AdClick;
import com.adobe.mediacore.utils.TimeRange;
import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.adobe.primetime.va.simple.MediaHeartbeatConfig;
import com.adobe.primetime.va.simple.MediaObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * VideoAnalyticsProvider class handles video analytics tracking using VideoAnalytics SDK.
 * <p/>
 * The following example shows how to create and use a VideoAnalyticsProvider for tracking. The code assumes there is
 * an already existing MediaPlayer instance playing a video.
 * <p/>
 * Example: <code>
 * MediaPlayer mediaPlayer = ...
 * <p/>
 * VideoAnalyticsProvider poster = new VideoAnalyticsProvider(context);
 * poster.attachMediaPlayer(mediaPlayer);
 * </code>
 */
public class VideoAnalyticsProvider implements MediaHeartbeat.MediaHeartbeatDelegate
{
    /**
     * The same tag, with "#method" appended, is also passed as the tag of each log call below.
     */
    private static final String LOG_TAG = "[PSDK-VA]::" + VideoAnalyticsProvider.class.getSimpleName();
    private static final Logger _logger = Log.getLogger(LOG_TAG);

    /**
     * Sent as config.ovp in every heartbeat config that createMediaHeartbeatConfig builds.
     */
    private static final String OVP = "tvsdk_android_" + Version.getVersion();

    /**
     * Delay between timer ticks, and also the delay before the first tick after
     * startInternalTimer.
     */
    private static final long UPDATE_TIMER_PERIOD = 500L; // ms

    private Context _context;
    /**
     * Holds the latest state seen by onStateChanged, not the one before it; onSeekStart reads it
     * to ignore seeks while the player is still PREPARED.
     */
    private MediaPlayer.PlayerState _previousState;

    /**
     * Null until configure builds it from the current item's metadata; detachMediaPlayer sets it
     * back to null.
     */
    protected MediaHeartbeat _heartbeat;

    protected MediaPlayer _mediaPlayer;

    /**
     * Created once on first attach and reused; each new player is attached to the same instance.
     */
    private QOSProvider _qosProvider;

    /**
     * Created by createInternalTimer on the thread that calls attachMediaPlayer, so timer ticks
     * run on that thread's Looper.
     */
    private Handler _handler;
    private Runnable _internalTimer;

    /**
     * Playhead in seconds, the player's local time divided by PSDK_TIME_SCALE; null until the
     * first tick of a session and again after closeVideo.
     */
    private Double _currentTime;
    /**
     * Value of _currentTime from the tick before; comparing the two shows whether the playhead has
     * moved forward.
     */
    private Double _previousTime;

    /**
     * Either the default chapters built from timeline markers or the custom list from item
     * metadata; null when no chapters have been set up for the session.
     */
    private List<VideoAnalyticsChapterData> _chapters;
    private VideoAnalyticsChapterData _currentChapter;
    /**
     * Read at the end of each tick to decide whether to post the next one; removeCallbacks alone
     * cannot stop a tick that is already running from reposting itself.
     */
    private Boolean _shouldStopInternalTimer = false;
    /**
     * Gates the work inside a tick and keeps startInternalTimer from posting a second, parallel
     * loop.
     */
    private Boolean _internalTimerRunning = false;

    /**
     * Keeps configure from replacing an existing heartbeat; cleared only by detachMediaPlayer.
     */
    private boolean _heartbeatConfigured;
    /**
     * True from the moment beginTracking starts a session until closeVideo ends it; most listener
     * callbacks do nothing while it is false.
     */
    private Boolean _isContentLoaded = false;
    private Boolean _isSeeking = false;
    /**
     * Set when a seek completes so that the next chapter change is reported as a skip instead of a
     * completion.
     */
    private Boolean _isFirstTimeUpdateAfterSeek = false;
    private Boolean _customChaptersSet = false;
    private Boolean _defaultChaptersSet = false;
    /**
     * Set the first time the playhead moves forward or an ad starts; trackPlay is only sent once
     * it is true.
     */
    private Boolean _playheadUpdated = false;
    /**
     * While true, the timer stops mapping the playhead to chapters, and trackVideoComplete sends
     * an AdComplete before completing.
     */
    private Boolean _inAd = false;
    /**
     * Counts ad breaks in the session; it is incremented before use, so the first break is
     * reported at position 1.
     */
    private long _adBreakIndex;
    /**
     * Position of the ad within the current break, reset at each break start and break end and
     * incremented before use.
     */
    private long _adIndex;
    /**
     * Minimum length in seconds of the trailing chapter that updateDefaultChapters adds after the
     * last marker.
     */
    private long _chapterBoundaryOffset = 1;
    /**
     * Last bitrate seen by the timer; starting at -1 means the first tick that reads any other
     * bitrate sends a BitrateChange event.
     */
    private long _bitrate = -1;

    /**
     * Instantiates a new VideoAnalyticsProvider instance.
     *
     * @param context the context
     */
    public VideoAnalyticsProvider(Context context, List<VideoAnalyticsExtension> extensions)
    {
        // Delegates to the single-argument constructor, so the same null check on the context
        // applies.
        this(context);
    }

    /**
     * Instantiates a new analytics provider instance.
     *
     * @param context the context
     */
    public VideoAnalyticsProvider(Context context)
    {
        // The context is required later, when setupQosProvider builds the QOSProvider from it.
        if (context == null)
        {
            throw new IllegalArgumentException("Context instance cannot be NULL");
        }
        this._context = context;
    }

    /**
     * Attaches the <code>MediaPlayer</code> instance to be tracked by VideoAnalytics.
     * <p/>
     * <p>
     * Example:
     * <code>
     * <p/>
     * MediaPlayer mediaPlayer = ...
     * <p/>
     * VideoAnalyticsProvider poster = new VideoAnalyticsProvider(context);
     * poster.attachMediaPlayer(mediaPlayer);
     * </code>
     *
     * @param mediaPlayer The MediaPlayer instance to be tracked.
     */
    public void attachMediaPlayer(MediaPlayer mediaPlayer)
    {
        if (mediaPlayer == null)
        {
            throw new IllegalArgumentException("The provided media player cannot be NULL.");
        }

        _logger.i(LOG_TAG + "#attachMediaPlayer", "Attach mediaplayer.");

        // Ends any session on the previous player and clears the heartbeat first, so the steps
        // below always build a fresh heartbeat for the new player.
        detachMediaPlayer();

        this._mediaPlayer = mediaPlayer;

        // Listeners go on before configure, so a PREPARED event can still build the heartbeat if
        // the player has no current item yet.
        addEventListeners();

        // Does nothing unless the player already has a current item whose metadata holds a
        // tracking server and channel; otherwise the PREPARED state tries again.
        configure();

        // The QoS provider must be attached before the timer runs, because every active tick calls
        // its updateMetrics.
        setupQosProvider();

        // Builds a new Handler and Runnable on each attach and posts the first tick after
        // UPDATE_TIMER_PERIOD.
        this.setUpTimer();
    }

    /**
     * Detaches the <code>MediaPlayer</code> instance that VideoAnalytics was tracking.
     * <p/>
     * <p>
     * Example:
     * <code>
     * MediaPlayer mediaPlayer = ...
     * <p/>
     * ...
     * <p/>
     * VideoAnalyticsProvider poster = new VideoAnalyticsProvider(context);
     * poster.detachMediaPlayer();
     * </code>
     */
    public void detachMediaPlayer()
    {
        // endSession(false) also removes the listeners and detaches the QoS provider, which
        // attachMediaPlayer always set up for a non-null player.
        if (_mediaPlayer != null)
        {
            _logger.i(LOG_TAG + "#detachMediaPlayer", "Detach mediaplayer.");

            endSession(false);
        }

        // Cleared even when no player was attached, so the next attach always configures from
        // scratch.
        this._heartbeat = null;
        this._mediaPlayer = null;
        _heartbeatConfigured = false;
    }

    private void addEventListeners()
    {
        if (_mediaPlayer != null)
        {
            // The same listener instances are kept in fields so removeEventListeners can
            // unregister exactly these.
            this._mediaPlayer.addEventListener(MediaPlayer.Event.PLAYBACK, _playbackListener);
            this._mediaPlayer.addEventListener(MediaPlayer.Event.AD_PLAYBACK, adPlaybackEventListener);
            this._mediaPlayer.addEventListener(MediaPlayer.Event.QOS, qosEventListener);
        }
    }

    private void removeEventListeners()
    {
        if (_mediaPlayer != null)
        {
            this._mediaPlayer.removeEventListener(MediaPlayer.Event.PLAYBACK, _playbackListener);
            this._mediaPlayer.removeEventListener(MediaPlayer.Event.AD_PLAYBACK, adPlaybackEventListener);
            this._mediaPlayer.removeEventListener(MediaPlayer.Event.QOS, qosEventListener);
        }
    }

    /*
     * Begin tracking this video if not already measuring.
     */
    private void beginTracking()
    {
        _logger.i(LOG_TAG + "#beginTracking", "Open video.");

        // Keeps a single session per load; a second call returns before resetting the ad break
        // counter.
        if (_isContentLoaded)
        {
            return;
        }

        // Reset the adBreakIndex because we have started
        // a new session.
        _adBreakIndex = 0;

        // With no heartbeat nothing is started and _isContentLoaded stays false, so the timer and
        // later state changes call this again.
        if (_heartbeat != null)
        {
            String videoName = VideoAnalyticsPSDKPlayerUtils.getVideoName(_mediaPlayer.getCurrentItem());
            String videoId = VideoAnalyticsPSDKPlayerUtils.getVideoId(_mediaPlayer.getCurrentItem());
            double videoDurationInSeconds = VideoAnalyticsPSDKPlayerUtils.getMainAssetDuration(_mediaPlayer);
            // Live items are reported as "live", everything else as "vod".
            String streamType = _mediaPlayer.getCurrentItem().isLive() ? "live" : "vod";

            MediaObject videoObject = createMediaObjectWithVideoInfo(videoName, videoId, videoDurationInSeconds, streamType);

            // The flags are set before trackSessionStart so that any callback arriving during the
            // start already sees an open session.
            _isContentLoaded = true;
            _isSeeking = false;

            _heartbeat.trackSessionStart(videoObject, VideoAnalyticsPSDKPlayerUtils.getVideoMetadata(_mediaPlayer.getCurrentItem()));
        }
    }

    /*
     * Close current video if already measuring.
     */
    private void closeVideo()
    {
        _logger.i(LOG_TAG + "#closeVideo", "Close video.");

        // Resetting these flags lets the next beginTracking start a fresh session. Default and
        // custom chapters, the open chapter and the playhead are taken again from that session's
        // item.
        this._isContentLoaded = false;
        this._defaultChaptersSet = false;
        this._chapters = null;
        this._currentChapter = null;
        this._currentTime = null;
        this._playheadUpdated = false;
        this._customChaptersSet = false;
        this._isSeeking = false;
        this._isFirstTimeUpdateAfterSeek = false;
        this._inAd = false;

        // The flags above are reset even when there is no heartbeat, so a later session starts
        // cleanly either way.
        if (_heartbeat != null)
        {
            _heartbeat.trackSessionEnd();
        }
    }

    private void configure()
    {
        // Both are needed because the heartbeat config is read from the current item's metadata.
        if ((_mediaPlayer != null) && (_mediaPlayer.getCurrentItem() != null))
        {
            if (!_heartbeatConfigured)
            {
                MediaHeartbeatConfig config = createMediaHeartbeatConfig(_mediaPlayer.getCurrentItem());
                // A null config leaves _heartbeatConfigured false, so a later call, such as the
                // one on PREPARED, can retry once metadata is present.
                if (config != null)
                {
                    _heartbeat = new MediaHeartbeat(this, config);
                    _heartbeatConfigured = true;
                }
            }
        }
    }

    private void createInternalTimer()
    {
        // The no-argument Handler binds to the calling thread's Looper, so every tick and repost
        // happens on that thread.
        this._handler = new Handler();
        this._internalTimer = new Runnable()
        {
            public void run()
            {
                // Per-tick tracking runs only while a session is open and the timer has not been
                // stopped.
                if (_isContentLoaded && _internalTimerRunning)
                {
                    // Metrics are refreshed first so that the bitrate read later in this tick is
                    // current.
                    _qosProvider.updateMetrics(_mediaPlayer); // this should be used for both qoe and chapters tracking

                    // obtain current time
                    _previousTime = _currentTime;
                    // Converts player local time into the seconds used for chapter lookup and the
                    // delegate playhead.
                    _currentTime = _mediaPlayer.getLocalTime() / VideoAnalyticsPSDKPlayerUtils.PSDK_TIME_SCALE;

                    // set playhead updated flag
                    if (_previousTime != null && _currentTime > _previousTime && !_playheadUpdated)
                    {
                        _playheadUpdated = true;
                        handleStatusPlaying();
                    }

                    // update current chapter data
                    if (_chapters != null && _currentTime != 0.0 && !_isSeeking && !_inAd)
                    {
                        int idx = findChapterIndexForTime(_chapters,
                                _currentTime);

                        // An index of -1 means the playhead is outside every chapter; passing null
                        // then closes the open chapter without starting another.
                        VideoAnalyticsChapterData chapter = (idx != -1) ? _chapters.get(idx) : null;
                        if (_currentChapter != chapter)
                        {
                            // The first chapter change after a seek is tracked as a skip.
                            boolean isTrackComplete = _isFirstTimeUpdateAfterSeek ? false : true;
                            updateCurrentChapter(chapter, idx, isTrackComplete);
                        }
                        // Cleared after every chapter check, so only the first tick after a seek
                        // can turn a chapter change into a skip.
                        _isFirstTimeUpdateAfterSeek = false;
                    }

                    // The heartbeat is told only that the bitrate changed; the value itself
                    // reaches it through getQoSObject.
                    long bitrate = _qosProvider.getPlaybackInformation().getBitrate();
                    if (_bitrate != bitrate)
                    {
                        if (_heartbeat != null)
                        {
                            _logger.i(LOG_TAG + "#internalTimer", "Bitrate changed to: " + String.valueOf(bitrate) + ".");

                            _heartbeat.trackEvent(MediaHeartbeat.Event.BitrateChange, null, null);
                        }
                        _bitrate = bitrate;
                    }

                }
                // The status may already be Playing before tracking has started;
                // handleStatusPlaying starts a new session if contentLoaded is false
                else if (_mediaPlayer.getStatus() == MediaPlayer.PlayerState.PLAYING)
                {
                    handleStatusPlaying();
                }

                // Each tick schedules the next one, so the loop lasts until stopInternalTimer sets
                // the stop flag.
                if (!_shouldStopInternalTimer)
                {
                    _handler.postDelayed(_internalTimer, UPDATE_TIMER_PERIOD);
                }
            }
        };
    }

    /**
     * With true, used when the player is released, the listeners and QoS attachment stay in place;
     * with false, used on detach, both are removed.
     */
    private void endSession(boolean releasePlayer)
    {
        closeVideo();
        stopInternalTimer();

        if (!releasePlayer)
        {
            removeEventListeners();
            _qosProvider.detachMediaPlayer();
        }
    }

    /**
     * Linear scan that returns the first chapter whose half-open range [start, end) contains the
     * time; with chapters [0,30) and [30,60), 30 gives index 1 and 60 gives -1.
     */
    private int findChapterIndexForTime(List<VideoAnalyticsChapterData> chapters, double time)
    {
        if (chapters != null)
        {
            for (int idx = 0; idx < chapters.size(); idx++)
            {
                VideoAnalyticsChapterData chapterData = chapters.get(idx);
                double chapterStartTime = chapterData.getStartTime();
                double chapterEndTime = chapterData.getEndTime();
                if (time >= chapterStartTime && time < chapterEndTime)
                {
                    return idx; // if the chapter data is found, return immediately
                }
            }
        }
        return -1;
    }

    private void handleStatusPlaying()
    {
        // Default chapters are built first and custom ones applied after, so on the first call
        // custom chapters from metadata replace the defaults.
        if (VideoAnalyticsPSDKPlayerUtils.getChapterTrackingEnabled(_mediaPlayer.getCurrentItem()))
        {
            updateDefaultChapters();
            updateCustomChapters();
        }

        // Starts the session if it is not open yet; otherwise this returns at once.
        beginTracking();

        // don't fire play event if we're in a seek or if playhead hasn't moved
        if (!_isSeeking && _heartbeat != null && _playheadUpdated)
        {
            _heartbeat.trackPlay();
        }
    }

    private void onMediaError(final MediaPlayerNotification playerNotification)
    {
        // Reports the error to the heartbeat as a dotted chain of codes running from the outer
        // notification through each inner one.
        _logger.i(LOG_TAG + "#onMediaError", "MediaplayerNotification: " + playerNotification.toString() + ".");

        // For example, an outer code 3 with inner codes 7 and then 12 produces the id "3.7.12".
        String errorId = playerNotification.getCode().getCode() + "";

        MediaPlayerNotification innerNotification = playerNotification.getInnerNotification();
        while (innerNotification != null)
        {
            errorId += ("." + innerNotification.getCode().getCode());
            innerNotification = innerNotification.getInnerNotification();
        }

        if (_heartbeat != null)
        {
            _heartbeat.trackError(errorId);
        }
    }

    private void setupQosProvider()
    {
        _logger.i(LOG_TAG + "#setupQosProvider", "Attach mediaplayer.");

        // One provider serves every player this instance is attached to; only the attachment
        // changes.
        if (_qosProvider == null)
        {
            _qosProvider = new QOSProvider(_context);
        }
        _qosProvider.attachMediaPlayer(_mediaPlayer);
    }

    private void startInternalTimer()
    {
        _logger.i(LOG_TAG + "#startInternalTimer", "Start timer.");

        // Calling this again while the timer is running does nothing, so only one tick loop is
        // ever queued.
        if (!_internalTimerRunning)
        {
            _shouldStopInternalTimer = false;
            _internalTimerRunning = true;
            // Without a handler the flags are still set, but no tick is posted until a handler
            // exists.
            if (_handler != null)
            {
                _handler.postDelayed(_internalTimer, UPDATE_TIMER_PERIOD);
            }
        }
    }

    private void stopInternalTimer()
    {
        _logger.i(LOG_TAG + "#stopInternalTimer", "Stop timer.");

        // The flag stops a tick that is already running from reposting, while removeCallbacks
        // drops the tick that is still pending.
        _shouldStopInternalTimer = true;
        _internalTimerRunning = false;
        if (_handler != null)
        {
            _handler.removeCallbacks(_internalTimer);
        }
    }

    /**
     * Translates player state changes into session start, play, pause, complete, error and end
     * calls; the other callbacks are empty except item replacement and timed metadata.
     */
    private final MediaPlayer.PlaybackEventListener _playbackListener = new MediaPlayer.PlaybackEventListener()
    {
        /**
         * {@inheritDoc}
         **/
        @Override
        public void onPrepared()
        {
        }

        /**
         * {@inheritDoc}
         **/
        @Override
        public void onSizeAvailable(long width, long height)
        {
        }

        /**
         * {@inheritDoc}
         **/
        @Override
        public void onStateChanged(MediaPlayer.PlayerState state, MediaPlayerNotification error)
        {
            _logger.d(LOG_TAG + "#onStateChanged: ", state.name());

            // Stored so onSeekStart can tell whether the player is still in the PREPARED state.
            _previousState = state;

            switch (_previousState)
            {
                case PREPARED:
                    _logger.i(LOG_TAG + "#onStateChanged", "status: prepared.");

                    // configure is retried here because the current item, and its metadata, may
                    // not have existed when the player was attached.
                    configure();
                    beginTracking();
                    break;

                case PLAYING:
                    _logger.i(LOG_TAG + "#onStateChanged", "status: playing.");

                    // A PLAYING state that arrives during a seek is handled later by
                    // onSeekComplete, which checks the player status itself.
                    if (!_isSeeking)
                    {
                        handleStatusPlaying();
                    }
                    break;

                case PAUSED:
                    _logger.i(LOG_TAG + "#onStateChanged", "status: paused.");

                    // beginTracking comes first so that the pause falls inside an open session.
                    beginTracking(); // Starts the session if tracking begins while the video is paused.
                    if (_heartbeat != null)
                    {
                        _heartbeat.trackPause();
                    }
                    break;

                case COMPLETE:
                    _logger.i(LOG_TAG + "#onStateChanged", "status: complete.");

                    // The ad and chapter are closed and completion sent before closeVideo ends the
                    // session.
                    trackVideoComplete();
                    closeVideo();
                    break;

                case ERROR:
                    _logger.i(LOG_TAG + "#onStateChanged", "status: error.");

                    // The error is sent before closeVideo, while the session is still open.
                    onMediaError(error);
                    closeVideo();
                    break;

                case RELEASED:
                    _logger.i(LOG_TAG + "#onStateChanged", "status: released.");

                    // Passes true, so the listeners and QoS provider are left attached to the
                    // released player.
                    endSession(true);
                    break;
            }
        }

        /**
         * {@inheritDoc}
         **/
        @Override
        public void onPlayStart()
        {
        }

        /**
         * {@inheritDoc}
         **/
        @Override
        public void onPlayComplete()
        {
        }

        /**
         * {@inheritDoc}
         **/
        @Override
        public void onTimelineUpdated()
        {
        }

        /**
         * {@inheritDoc}
         **/
        @Override
        public void onReplaceMediaPlayerItem()
        {
            // Begin tracking only if:
            // 1. player is created successfully
            // 2. player current playback item is valid
            if (_mediaPlayer != null && _mediaPlayer.getCurrentItem() != null)
            {
                beginTracking();
            }
        }

        /**
         * {@inheritDoc}
         **/
        @Override
        public void onUpdated()
        {
        }

        /**
         * {@inheritDoc}
         **/
        @Override
        public void onTimedMetadata(TimedMetadata timedMetadata)
        {
            // Only the "PRIV" entry of timed metadata is forwarded, as a TimedMetadataUpdate
            // event.
            if (_heartbeat != null && timedMetadata != null && timedMetadata.getMetadata() != null
                    && timedMetadata.getMetadata().containsKey("PRIV"))
            {
                String priv = timedMetadata.getMetadata().getValue("PRIV");
                MediaObject timedMetadataObj = MediaHeartbeat.createTimedMetadataObject(priv);
                _heartbeat.trackEvent(MediaHeartbeat.Event.TimedMetadataUpdate, timedMetadataObj, null);
            }
        }

        /**
         * {@inheritDoc}
         **/
        @Override
        public void onRatePlaying(float rate)
        {
        }

        /**
         * {@inheritDoc}
         **/
        @Override
        public void onRateSelected(float rate)
        {
        }

        /**
         * {@inheritDoc}
         **/
        @Override
        public void onProfileChanged(long bitrate, long index)
        {
        }
    };

    /**
     * Forwards buffering and seeking to the heartbeat and keeps the seek flags used by the timer
     * and chapter logic.
     */
    private MediaPlayer.QOSEventListener qosEventListener = new MediaPlayer.QOSEventListener()
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onLoadInfo(LoadInfo info)
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onBufferStart()
        {
            // Buffering that starts inside an open session while seeking is not reported, so only
            // the seek events cover that period.
            if (_isContentLoaded)
            {
                if (_isSeeking)
                {
                    _logger.i(LOG_TAG + "#onBufferStart", "In seeking, skip trackBufferStart().");
                }
                else
                {
                    if (_heartbeat != null)
                    {
                        _logger.i(LOG_TAG + "#onBufferStart", "trackBufferStart().");

                        _heartbeat.trackEvent(MediaHeartbeat.Event.BufferStart, null, null);
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onBufferComplete()
        {
            // Same gating as onBufferStart, so each reported buffer start has a matching reported
            // completion.
            if (_isContentLoaded)
            {
                if (_isSeeking)
                {
                    _logger.i(LOG_TAG + "#onBufferComplete", "In seeking, skip trackBufferComplete().");
                }
                else
                {
                    if (_heartbeat != null)
                    {
                        _logger.i(LOG_TAG + "#onBufferComplete", "trackBufferComplete().");

                        _heartbeat.trackEvent(MediaHeartbeat.Event.BufferComplete, null, null);
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSeekStart()
        {
            // check for the content to be loaded and that it's not the prepared phase
            if (_isContentLoaded && _previousState != MediaPlayer.PlayerState.PREPARED)
            {
                beginTracking();
                _isSeeking = true;
                // Cleared here and set only when the seek completes, so a seek still in progress
                // cannot turn a chapter change into a skip.
                _isFirstTimeUpdateAfterSeek = false;

                if (_heartbeat != null)
                {
                    _logger.i(LOG_TAG + "#onSeekStart", "trackSeekStart().");

                    _heartbeat.trackEvent(MediaHeartbeat.Event.SeekStart, null, null);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSeekComplete(long adjustedTime)
        {
            // Only a seek whose start was recorded is completed, so an unmatched completion sends
            // nothing.
            if (_isSeeking)
            {
                _logger.i(LOG_TAG + "#onSeekComplete", "Adjusted time: " + String.valueOf(adjustedTime) + ".");

                // The position is read from the player again rather than taken from adjustedTime,
                // which is only logged.
                _currentTime = _mediaPlayer.getLocalTime() / VideoAnalyticsPSDKPlayerUtils.PSDK_TIME_SCALE;
                // Same forward-movement test as the timer, compared against the last tick's value,
                // but without sending trackPlay here.
                if (_previousTime != null && _currentTime > _previousTime && !_playheadUpdated)
                {
                    _playheadUpdated = true;
                }

                // _isSeeking is cleared before handleStatusPlaying below, which sends trackPlay
                // only when no seek is in progress.
                _isSeeking = false;
                _isFirstTimeUpdateAfterSeek = true;

                // Closes the chapter as a skipped one if the seek landed outside it; the timer
                // then opens the chapter at the new position.
                resetCurrentChapter();

                if (_heartbeat != null)
                {
                    _logger.i(LOG_TAG + "#onSeekComplete", "trackSeekComplete().");

                    _heartbeat.trackEvent(MediaHeartbeat.Event.SeekComplete, null, null);
                }

                // Handles a PLAYING state that onStateChanged ignored while the seek was running.
                if (_mediaPlayer.getStatus() == MediaPlayer.PlayerState.PLAYING)
                {
                    _logger.i(LOG_TAG + "#onSeekComplete", "Handle playing state change during seek.");

                    handleStatusPlaying();
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onOperationFailed(MediaPlayerNotification.Warning warning)
        {
        }
    };

    /**
     * If the chapter at the current time differs from the open one, closes the open one as skipped
     * and leaves none open. For example, seeking from inside [0,30) to 45 with a chapter [30,60)
     * sends a skip; the next tick, finding no open chapter, only sends a start for [30,60).
     */
    private void resetCurrentChapter()
    {
        _logger.i(LOG_TAG + "#resetCurrentChapter", "Reset current chapter.");

        if (_chapters != null && _currentTime != 0.0)
        {
            int idx = findChapterIndexForTime(_chapters, _currentTime);
            VideoAnalyticsChapterData chapter = (idx != -1) ? _chapters.get(idx) : null;
            if (_currentChapter != chapter)
            {
                updateCurrentChapter(null, -1, false);
            }
        }
    }

    private void updateDefaultChapters()
    {
        // Built once per session, and never once custom chapters are in use.
        if (_customChaptersSet != true && _defaultChaptersSet != true)
        {
            _chapters = new ArrayList<VideoAnalyticsChapterData>();
            long chapterIndex = 0;
            TimeRange range = _mediaPlayer.getPlaybackRange();

            double chapterStartTime = _mediaPlayer.convertToLocalTime(range.getBegin()) / VideoAnalyticsPSDKPlayerUtils.PSDK_TIME_SCALE;
            double videoEndTime = _mediaPlayer.convertToLocalTime(range.getEnd()) / VideoAnalyticsPSDKPlayerUtils.PSDK_TIME_SCALE;

            // Each marker ends the running chapter and starts the next one; with range 0 to 100
            // and markers at 0, 30 and 60, the marker at 0 adds nothing, then [0,30) and [30,60)
            // are added, and the tail [60,100) becomes chapter_3.
            Iterator<TimelineMarker> iterator = _mediaPlayer.getTimeline().timelineMarkers();

            while (iterator.hasNext())
            {
                TimelineMarker marker = iterator.next();

                // in seconds (Double)
                double markerTimeInSeconds = _mediaPlayer.convertToLocalTime(marker.getTime()) / VideoAnalyticsPSDKPlayerUtils.PSDK_TIME_SCALE;

                // check if the two markers are not on the same time
                if ((markerTimeInSeconds - chapterStartTime) != 0)
                {
                    // get new chapter
                    VideoAnalyticsChapterData chapter = new VideoAnalyticsChapterData(chapterStartTime, markerTimeInSeconds);
                    chapterIndex++;

                    // set name
                    String name = "chapter_" + chapterIndex;
                    chapter.setName(name);

                    // save start time of marker as begin time for the next chapter
                    chapterStartTime = markerTimeInSeconds;

                    _logger.i(LOG_TAG + "#extractDefaultChapters", "New chapter: " + chapter.toString() + ".");

                    // save chapter
                    _chapters.add(chapter);
                }
            }

            // construct a new chapter for portion between latest chapter marker end and global end time if
            // the chapter would be significantly large
            if ((chapterStartTime - videoEndTime) != 0 && (videoEndTime - chapterStartTime) >= _chapterBoundaryOffset)
            {
                VideoAnalyticsChapterData extraChapter = new VideoAnalyticsChapterData(chapterStartTime, videoEndTime);
                extraChapter.setName("chapter_" + (chapterIndex + 1)); // next chapter, let's add 1 to chapter index

                _logger.i(LOG_TAG + "#extractDefaultChapters", "New chapter: " + extraChapter.toString() + ".");

                _chapters.add(extraChapter);
            }

            // closeVideo clears this flag, so default chapters are built once per session.
            _defaultChaptersSet = true;
        }
    }

    private void updateCustomChapters()
    {
        _logger.i(LOG_TAG + "#updateChapterMetadata", "Update chapter metadata");

        // Custom chapters from item metadata replace whatever list _chapters held, and the flag
        // stops them being fetched again in this session.
        if (!_customChaptersSet && VideoAnalyticsPSDKPlayerUtils.getChapters(_mediaPlayer.getCurrentItem()) != null)
        {
            _logger.i(LOG_TAG + "#updateChapterMetadata", "Override default chapters.");

            _chapters = VideoAnalyticsPSDKPlayerUtils.getChapters(_mediaPlayer.getCurrentItem());
            _customChaptersSet = true;
        }
    }

    /**
     * Does nothing if the chapter is unchanged. Otherwise it closes the open chapter with a
     * complete or skip event, then starts the new one; a null chapter with index -1 only closes.
     */
    private void updateCurrentChapter(VideoAnalyticsChapterData chapter, long chapterIndex, boolean trackComplete)
    {
        if (_currentChapter != chapter)
        {
            if (_currentChapter != null)
            {
                // send complete or skip for the chapter being left
                String trackCompleteOrSkip = trackComplete ? "trackChapterComplete()" : "trackChapterSkip()";
                _logger.i(LOG_TAG + "#updateCurrentChapter", trackCompleteOrSkip + "- time: " + String.valueOf(_currentTime) + "; " + _currentChapter.toString() + ".");

                MediaHeartbeat.Event chapterEvent = trackComplete ? MediaHeartbeat.Event.ChapterComplete : MediaHeartbeat.Event.ChapterSkip;
                _heartbeat.trackEvent(chapterEvent, null, null);
            }

            _currentChapter = chapter;

            if (_currentChapter != null)
            {
                _logger.i(LOG_TAG + "#updateCurrentChapter", "trackChapterStart() - time: " + _currentTime + "; " + chapter.toString() + ".");

                // The chapter position is the 0-based list index plus 1, so index 0 is reported as
                // position 1, and the length is end minus start in seconds.
                MediaObject chapterObject = MediaHeartbeat.createChapterObject(chapter.getName(), 1 + chapterIndex, chapter.getEndTime() - chapter.getStartTime(), chapter.getStartTime());

                _heartbeat.trackEvent(MediaHeartbeat.Event.ChapterStart, chapterObject, VideoAnalyticsPSDKPlayerUtils.getChapterMetadata(_mediaPlayer.getCurrentItem(), chapter));
            }
        }
    }

    /**
     * A new Handler and Runnable are created before starting, so each attach runs its own tick
     * loop.
     */
    private void setUpTimer()
    {
        createInternalTimer();
        startInternalTimer();
    }

    /**
     * Reports ad breaks and ads to the heartbeat and sets _inAd, which pauses chapter tracking
     * while an ad plays.
     */
    private MediaPlayer.AdPlaybackEventListener adPlaybackEventListener = new MediaPlayer.AdPlaybackEventListener()
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onAdProgress(AdBreak adBreak, Ad ad, int adProgress)
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onAdClick(AdBreak adBreak, Ad ad, AdClick adClick)
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onAdBreakStart(AdBreak adBreak)
        {
            _logger.i(LOG_TAG + "#onAdBreakStart", "Ad Break starts.");

            // An ad break that arrives before any state opened a session starts one here, so the
            // break is reported inside it.
            if (!_isContentLoaded)
            {
                beginTracking();
            }

            // Close the current default chapter before the ad break starts.
            boolean isTrackComplete = !_isFirstTimeUpdateAfterSeek && !_isSeeking;
            // Only default chapters are closed here; custom chapters stay open across the break.
            if (_currentChapter != null && !_customChaptersSet)
            {
                updateCurrentChapter(null, -1, isTrackComplete);
                _isFirstTimeUpdateAfterSeek = false;
            }

            // The break counter rises before the event is built, so the first break of a session
            // is position 1, and ad positions restart for the new break.
            _adBreakIndex++;
            _adIndex = 0;

            if (_heartbeat != null)
            {
                // The break is sent with an empty name, its position in the session and the
                // current playhead in seconds.
                MediaObject adBreakObj = MediaHeartbeat.createAdBreakObject(
                        "",
                        _adBreakIndex,
                        _mediaPlayer.getLocalTime() / VideoAnalyticsPSDKPlayerUtils.PSDK_TIME_SCALE);
                _heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakStart, adBreakObj,
                        null);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onAdBreakComplete(AdBreak adBreak)
        {
            _logger.i(LOG_TAG + "#onAdBreakComplete", "trackAdBreakComplete().");

            // Break completion is reported only inside an open session.
            if (_isContentLoaded)
            {
                _adIndex = 0;

                if (_heartbeat != null)
                {
                    _heartbeat.trackEvent(MediaHeartbeat.Event.AdBreakComplete, null,
                            null);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onAdBreakSkipped(AdBreak adBreak)
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onAdComplete(AdBreak adBreak, Ad ad)
        {
            _logger.i(LOG_TAG + "#onAdComplete", "Ad complete.");
            if (_isContentLoaded)
            {
                // Clearing the flag lets the timer resume mapping the playhead to chapters.
                _inAd = false;

                if (_heartbeat != null)
                {
                    _heartbeat.trackEvent(MediaHeartbeat.Event.AdComplete, null,
                            null);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onAdStart(AdBreak adBreak, Ad ad)
        {
            _logger.i(LOG_TAG + "#onAdStart", "Ad start.");
            if (_isContentLoaded)
            {
                _inAd = true;
                // The ad id becomes the ad's name, and the creative id is sent empty.
                String name = String.valueOf(ad.getId());
                String creativeId = "";
                double adLength = ad.getDuration();
                // Incremented before use, so the first ad in a break is position 1; the duration
                // is converted to seconds with the same time scale.
                _adIndex++;

                if (_heartbeat != null)
                {
                    MediaObject adObj = createMediaObjectWithAdInfo(
                            creativeId,
                            name,
                            _adIndex,
                            adLength / VideoAnalyticsPSDKPlayerUtils.PSDK_TIME_SCALE,
                            ad);
                    _heartbeat.trackEvent(MediaHeartbeat.Event.AdStart, adObj,
                            VideoAnalyticsPSDKPlayerUtils.getAdMetadata(_mediaPlayer.getCurrentItem(), ad));

                    // If no forward playhead movement has been seen yet, the ad start counts as
                    // playback; the flag set here also keeps the timer from sending another
                    // trackPlay on its first forward tick.
                    if (!_playheadUpdated)
                    {
                        _heartbeat.trackPlay();
                        _playheadUpdated = true;
                    }
                }
            }
        }
    };

    /**
     * Create media heartbeat with config from player
     *
     * @param currentMediaContainer
     * @return MediaHeartbeatConfig
     */
    protected MediaHeartbeatConfig createMediaHeartbeatConfig(MediaPlayerItem currentMediaContainer)
    {
        // Returns null when the item carries no analytics metadata, or when the tracking server or
        // channel is missing; a null app version or player name becomes an empty string.
        MediaHeartbeatConfig config = null;

        if (VideoAnalyticsPSDKPlayerUtils.getVideoAnalyticsMetadata(currentMediaContainer) != null)
        {
            String trackingServer = VideoAnalyticsPSDKPlayerUtils.getHeartbeatTrackingServer(currentMediaContainer);
            String channel = VideoAnalyticsPSDKPlayerUtils.getChannel(currentMediaContainer);
            String appVersion = VideoAnalyticsPSDKPlayerUtils.getAppVersion(currentMediaContainer);
            String playerName = VideoAnalyticsPSDKPlayerUtils.getPlayerName(currentMediaContainer);
            boolean ssl = VideoAnalyticsPSDKPlayerUtils.getUseSSLSetting(currentMediaContainer);
            boolean debugLogging = VideoAnalyticsPSDKPlayerUtils.getDebugLoggingSetting(currentMediaContainer);

            if (trackingServer != null && channel != null)
            {
                appVersion = appVersion == null ? "" : appVersion;
                playerName = playerName != null ? playerName : "";

                config = new MediaHeartbeatConfig();
                config.trackingServer = trackingServer;
                config.channel = channel;
                config.appVersion  = appVersion;
                config.playerName = playerName;
                config.ovp = OVP;
                config.ssl = ssl;
                config.debugLogging = debugLogging;
            }
            else
            {
                _logger.w(LOG_TAG + "#configure", "VideoHeartbeat error: VideoAnalyticsMetadata is not valid");
            }
        }
        else
        {
            _logger.w(LOG_TAG + "#configure", "VideoHeartbeat error: VideoAnalyticsMetadata not set on player item");
            config = null;
        }

        return config;
    }

    /**
     * Create MediaObject from qosProvider
     * If not able provide media object with qos data, it returns null
     *
     * @return MediaObject
     */
    @Override
    public MediaObject getQoSObject()
    {
        MediaObject mediaObject = null;
        // Returns null before any QoS provider exists; otherwise bitrate, startup time in seconds,
        // frame rate and dropped frames all come from the provider's current playback information.
        if (_qosProvider != null)
        {
            _logger.i(LOG_TAG + "#dataResolver", "Get qos info");

            double startupTimeInSeconds = _qosProvider.getPlaybackInformation().getTimeToStart() / VideoAnalyticsPSDKPlayerUtils.PSDK_TIME_SCALE;
            mediaObject = MediaHeartbeat.createQoSObject(_qosProvider.getPlaybackInformation().getBitrate(), startupTimeInSeconds,
                    _qosProvider.getPlaybackInformation().getFrameRate(), _qosProvider.getPlaybackInformation().getDroppedFrameCount());
        }
        return mediaObject;
    }

    /**
     * Create media object with video info
     *
     * @param videoName
     * @param videoId
     * @param length
     * @param streamType
     * @return MediaObject
     */
    protected MediaObject createMediaObjectWithVideoInfo(String videoName, String videoId, Double length, String streamType)
    {
        // Overridable hook; the base version passes the values straight to
        // MediaHeartbeat.createMediaObject.
        return MediaHeartbeat.createMediaObject(videoName, videoId, length, streamType);
    }

    /**
     * Create ad object
     *
     * @param creativeId
     * @param adId
     * @param adIndex
     * @param adLength
     * @param mediaPlayerAd
     * @return MediaObject
     */
    protected MediaObject createMediaObjectWithAdInfo(String creativeId, String adId, Long adIndex, Double adLength, Ad mediaPlayerAd)
    {
        // Overridable hook; the base version builds the ad object from the creative id, ad id,
        // position and length.
        return MediaHeartbeat.createAdObject(creativeId, adId, adIndex, adLength);
    }

    /**
     * Get playhead time for delegate
     *
     * @return Double
     */
    @Override
    public Double getCurrentPlaybackTime()
    {
        // Returns -1.0 when no session is open or no tick has recorded a time yet; otherwise the
        // last tick's time is passed to getPlayheadTime along with the current item.
        Double playheadTime = -1.0;
        if (_isContentLoaded && _currentTime != null)
        {
            playheadTime = VideoAnalyticsPSDKPlayerUtils.getPlayheadTime(_currentTime, _mediaPlayer.getCurrentItem());
            _logger.i(LOG_TAG + "#_playhead()", "playhead=" + String.valueOf(playheadTime) + ".");
        }
        return playheadTime;
    }

    /**
     * Track video complete
     */
    public void trackVideoComplete()
    {
        // Closes any open ad and then the open chapter, both as completed, before sending
        // trackComplete; nothing is sent when there is no heartbeat.
        if (_heartbeat != null)
        {
            if (_inAd)
            {
                _heartbeat.trackEvent(MediaHeartbeat.Event.AdComplete, null, null);
                _inAd = false;
            }

            if (_currentChapter != null)
            {
                updateCurrentChapter(null, -1, true);
            }

            _heartbeat.trackComplete();
        }
    }
}
