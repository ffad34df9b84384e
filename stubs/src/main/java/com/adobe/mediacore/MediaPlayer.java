// Stand-in for Adobe TVSDK's MediaPlayer: the player interface with its states, events and
// listener interfaces (listener methods default to doing nothing).
package com.adobe.mediacore;

import android.view.View;

import com.adobe.ave.drm.DRMManager;
import com.adobe.mediacore.metadata.TimedMetadata;
import com.adobe.mediacore.qos.LoadInfo;
import com.adobe.mediacore.timeline.Timeline;
import com.adobe.mediacore.timeline.TimelineMarker;
import com.adobe.mediacore.timeline.advertising.Ad;
import com.adobe.mediacore.timeline.advertising.AdBreak;
import com.adobe.mediacore.timeline.advertising.AdClick;
import com.adobe.mediacore.utils.TimeRange;

public interface MediaPlayer {
    enum PlayerState { IDLE, INITIALIZED, PREPARING, PREPARED, READY, PLAYING, PAUSED, SUSPENDED, COMPLETE, ERROR, RELEASED }

    enum Event { PLAYBACK, QOS, AD_PLAYBACK, BLACKOUTS, DRM, CUSTOM_AD }

    enum Visibility { VISIBLE, INVISIBLE }

    interface EventListener {
    }

    interface PlaybackEventListener extends EventListener {
        default void onReplaceMediaPlayerItem() {}
        default void onPrepared() {}
        default void onPlayStart() {}
        default void onPlayComplete() {}
        default void onUpdated() {}
        default void onStateChanged(PlayerState state, MediaPlayerNotification notification) {}
        default void onTimelineUpdated() {}
        default void onTimedMetadata(TimedMetadata timedMetadata) {}
        default void onProfileChanged(long bitrate, long time) {}
        default void onSizeAvailable(long height, long width) {}
        default void onRateSelected(float rate) {}
        default void onRatePlaying(float rate) {}
    }

    interface QOSEventListener extends EventListener {
        default void onSeekStart() {}
        default void onSeekComplete(long position) {}
        default void onOperationFailed(MediaPlayerNotification.Warning warning) {}
        default void onLoadInfo(LoadInfo loadInfo) {}
        default void onBufferStart() {}
        default void onBufferComplete() {}
    }

    interface BlackoutsEventListener extends EventListener {
        default void onBackgroundManifestFailed() {}
        default void onTimedMetadataInBackgroundItem(TimedMetadata timedMetadata) {}
    }

    interface DRMEventListener extends EventListener {
        default void onDRMMetadata(DRMMetadataInfo info) {}
    }

    interface AdPlaybackEventListener extends EventListener {
        default void onAdBreakStart(AdBreak adBreak) {}
        default void onAdBreakComplete(AdBreak adBreak) {}
        default void onAdBreakSkipped(AdBreak adBreak) {}
        default void onAdStart(AdBreak adBreak, Ad ad) {}
        default void onAdProgress(AdBreak adBreak, Ad ad, int progress) {}
        default void onAdComplete(AdBreak adBreak, Ad ad) {}
        default void onAdClick(AdBreak adBreak, Ad ad, AdClick adClick) {}
    }

    interface CustomAdEventListener extends EventListener {
        default void onAdClickThru(String payload, boolean fromUser) {}
        default void onAdDurationChange() {}
        default void onAdError(String errorMessage) {}
        default void onAdExpandedChange() {}
        default void onAdImpression() {}
        default void onAdInteraction() {}
        default void onAdLinearChange() {}
        default void onAdPaused() {}
        default void onAdPlaying() {}
        default void onAdProgress(float duration, float remaining) {}
        default void onAdSizeChange() {}
        default void onAdSkippableStateChange() {}
        default void onAdSkipped() {}
        default void onAdStarted() {}
        default void onAdStopped() {}
        default void onAdUserAcceptInvitation() {}
        default void onAdUserClose() {}
        default void onAdUserMinimize() {}
        default void onAdVideoComplete() {}
        default void onAdVideoFirstQuartile() {}
        default void onAdVideoMidpoint() {}
        default void onAdVideoStart() {}
        default void onAdVolumeChange() {}
        default void onAdVideoThirdQuartile() {}
    }

    void addEventListener(Event event, EventListener listener);

    void removeEventListener(Event event, EventListener listener);

    void registerAdClientFactory(AdvertisingFactory factory);

    void replaceCurrentItem(MediaResource resource);

    MediaPlayerItem getCurrentItem();

    PlayerState getStatus();

    void prepareToPlay(long position);

    void prepareBuffer();

    void play();

    void pause();

    void seekToLocalTime(long position);

    void reset();

    void release();

    long getCurrentTime();

    long getLocalTime();

    long convertToLocalTime(long time);

    TimeRange getPlaybackRange();

    Timeline<TimelineMarker> getTimeline();

    View getView();

    View getCustomAdView();

    View createCustomAdView();

    void setCCStyle(TextFormat format);

    void setCCVisibility(Visibility visibility);

    Visibility getCCVisibility();

    void setVolume(int volume);

    void setABRControlParameters(ABRControlParameters parameters);

    void setBufferControlParameters(BufferControlParameters parameters);

    BufferControlParameters getBufferControlParameters();

    DRMManager getDRMManager();
}
