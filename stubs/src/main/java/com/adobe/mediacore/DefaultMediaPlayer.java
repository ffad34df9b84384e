// Stand-in for Adobe TVSDK's DefaultMediaPlayer: a plain player that decodes nothing. It reads the
// item's HLS playlist, builds the ad timeline from the registered AdvertisingFactory, and moves its
// playhead with the main looper's clock (SystemClock.uptimeMillis), checked every 250 ms, playing
// or skipping ad breaks as the factory's policy selector decides. Listeners are notified on the
// caller's thread, in order (events raised by a listener wait until the current one is delivered).
// Times: timeline ms (ads included); local time is content time without ads. Logs under "TVSDK".
package com.adobe.mediacore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.adobe.ave.drm.DRMManager;
import com.adobe.ave.drm.DRMMetadata;
import com.adobe.mediacore.info.Profile;
import com.adobe.mediacore.metadata.AdBreakAsWatched;
import com.adobe.mediacore.metadata.DefaultMetadataKeys;
import com.adobe.mediacore.metadata.Metadata;
import com.adobe.mediacore.metadata.MetadataNode;
import com.adobe.mediacore.metadata.TimedMetadata;
import com.adobe.mediacore.qos.LoadInfo;
import com.adobe.mediacore.timeline.PlacementOpportunity;
import com.adobe.mediacore.timeline.Timeline;
import com.adobe.mediacore.timeline.TimelineMarker;
import com.adobe.mediacore.timeline.advertising.Ad;
import com.adobe.mediacore.timeline.advertising.AdBreak;
import com.adobe.mediacore.timeline.advertising.AdBreakPlacement;
import com.adobe.mediacore.timeline.advertising.AdBreakPolicy;
import com.adobe.mediacore.timeline.advertising.AdPolicyInfo;
import com.adobe.mediacore.timeline.advertising.AdPolicySelector;
import com.adobe.mediacore.timeline.advertising.ContentResolver;
import com.adobe.mediacore.timeline.advertising.PlacementInformation;
import com.adobe.mediacore.utils.TimeRange;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class DefaultMediaPlayer implements MediaPlayer {
    static final String TAG = "TVSDK";
    private static final long TICK_MS = 250;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Event, List<EventListener>> listeners = new EnumMap<>(Event.class);
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private boolean dispatching;
    private final View view;
    private View customAdView;
    private final DRMManager drmManager = new DRMManager();
    private AdvertisingFactory adFactory;
    private BufferControlParameters bufferParameters = BufferControlParameters.createDual(2000, 30000);
    private ABRControlParameters abrParameters;
    private Visibility ccVisibility = Visibility.INVISIBLE;

    private PlayerState status = PlayerState.IDLE;
    private MediaPlayerItem item;
    private AdPolicySelector selector;
    private final List<AdBreak> breaks = new ArrayList<>();
    private long position;
    private long clock;
    private boolean started;
    private boolean seeking;
    private AdBreak currentBreak;
    private AdBreakPolicy currentPolicy;
    private Ad currentAd;
    private long adStart;
    private final List<AdBreak> seekBreaks = new ArrayList<>();
    private long landing = -1;
    private final Runnable tick = this::tick;

    private DefaultMediaPlayer(Context context) {
        this.context = context;
        view = new View(context);
    }

    public static MediaPlayer create(Context context) {
        Log.i(TAG, "create");
        return new DefaultMediaPlayer(context);
    }

    @Override
    public void addEventListener(Event event, EventListener listener) {
        listeners.computeIfAbsent(event, e -> new ArrayList<>()).add(listener);
    }

    @Override
    public void removeEventListener(Event event, EventListener listener) {
        listeners.getOrDefault(event, new ArrayList<>()).remove(listener);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void fire(Event event, Consumer call) {
        pending.add(() -> {
            for (EventListener listener : new ArrayList<>(listeners.getOrDefault(event, new ArrayList<>()))) {
                call.accept(listener);
            }
        });
        if (dispatching) {
            return;
        }
        dispatching = true;
        try {
            while (!pending.isEmpty()) {
                pending.poll().run();
            }
        } finally {
            dispatching = false;
            pending.clear();
        }
    }

    private void playback(Consumer<PlaybackEventListener> call) {
        fire(Event.PLAYBACK, call);
    }

    private void qos(Consumer<QOSEventListener> call) {
        fire(Event.QOS, call);
    }

    private void ads(Consumer<AdPlaybackEventListener> call) {
        fire(Event.AD_PLAYBACK, call);
    }

    private void customAd(Consumer<CustomAdEventListener> call) {
        if (customAdView != null) {
            fire(Event.CUSTOM_AD, call);
        }
    }

    private void setState(PlayerState state, MediaPlayerNotification notification) {
        Log.i(TAG, "state " + state + (notification != null ? " " + notification : ""));
        status = state;
        playback(l -> l.onStateChanged(state, notification));
    }

    @Override
    public void registerAdClientFactory(AdvertisingFactory factory) {
        Log.i(TAG, "registerAdClientFactory");
        adFactory = factory;
    }

    // The playlists' load infos are handed on after the replacement notice, which begins the
    // item's QoS measurement.
    @Override
    public void replaceCurrentItem(MediaResource resource) {
        Log.i(TAG, "replaceCurrentItem " + resource.getUrl());
        clear();
        MediaPlayerItem loading = new MediaPlayerItem(resource);
        item = loading;
        List<LoadInfo> loads = new ArrayList<>();
        try {
            loading.load(PSDKConfig.getSubscribedTags(), loads::add);
        } catch (IOException | IllegalArgumentException e) {
            MetadataNode metadata = new MetadataNode();
            metadata.setValue("URL", resource.getUrl());
            MediaPlayerNotification cause = new MediaPlayerNotification(e instanceof IOException
                    ? MediaPlayerNotification.ErrorCode.NETWORK_ERROR : MediaPlayerNotification.ErrorCode.PLAYLIST_ERROR, e.toString(), null, null);
            setState(PlayerState.ERROR, new MediaPlayerNotification(MediaPlayerNotification.ErrorCode.ITEM_LOAD_FAILED,
                    "Cannot load " + resource.getUrl() + ": " + e.getMessage(), metadata, cause));
            return;
        }
        Log.i(TAG, "loaded " + (loading.isLive() ? "live" : "vod") + " " + loading.getDuration() + " ms, " + loading.getProfiles().size()
                + " profiles, " + loading.getAudioTracks().size() + " audio, " + loading.getClosedCaptionsTracks().size() + " captions");
        playback(l -> l.onReplaceMediaPlayerItem());
        for (LoadInfo info : loads) {
            qos(l -> l.onLoadInfo(info));
        }
        for (String server : loading.getDrmServers()) {
            DRMMetadataInfo info = new DRMMetadataInfo(new DRMMetadata(server));
            fire(Event.DRM, (Consumer<DRMEventListener>) l -> l.onDRMMetadata(info));
        }
        for (TimedMetadata timedMetadata : loading.getTimedMetadata()) {
            playback(l -> l.onTimedMetadata(timedMetadata));
        }
        setState(PlayerState.INITIALIZED, null);
    }

    @Override
    public MediaPlayerItem getCurrentItem() {
        return item;
    }

    @Override
    public PlayerState getStatus() {
        return status;
    }

    // A negative position (a live start) starts at the beginning.
    @Override
    public void prepareToPlay(long position) {
        Log.i(TAG, "prepareToPlay " + position);
        if (status != PlayerState.INITIALIZED) {
            return;
        }
        setState(PlayerState.PREPARING, null);
        buildTimeline();
        this.position = toTimeline(Math.max(0, item.isLive() ? position : Math.min(position, item.getDuration())));
        setState(PlayerState.PREPARED, null);
        playback(l -> l.onPrepared());
        Profile profile = profile();
        if (profile != null && profile.getWidth() > 0) {
            playback(l -> l.onSizeAvailable(profile.getHeight(), profile.getWidth()));
        }
    }

    // With Auditude settings in the resource metadata, the factory's detectors find the
    // opportunities in the item's timed metadata and its resolvers fill them.
    private void buildTimeline() {
        Metadata metadata = item.getResource().getMetadata();
        if (adFactory == null || metadata == null || !metadata.containsKey(DefaultMetadataKeys.AUDITUDE_METADATA_KEY.getValue())) {
            return;
        }
        selector = adFactory.createAdPolicySelector(item);
        List<ContentResolver> resolvers = adFactory.createContentResolvers(item);
        for (PlacementOpportunityDetector detector : adFactory.createOpportunityDetectors(item)) {
            for (PlacementOpportunity opportunity : detector.process(item.getTimedMetadata(), new MetadataNode())) {
                for (ContentResolver resolver : resolvers) {
                    AdBreak adBreak = resolver.resolve(item, opportunity);
                    if (adBreak != null) {
                        breaks.add(adBreak);
                        break;
                    }
                }
            }
        }
        breaks.sort(Comparator.comparingLong(AdBreak::getLocalTime));
        for (int i = 0; i < breaks.size(); i++) {
            breaks.get(i).setTag(String.valueOf(i));
        }
        layout();
        Log.i(TAG, "timeline " + breaks);
    }

    private void layout() {
        long ads = 0;
        for (AdBreak adBreak : breaks) {
            adBreak.setTime(adBreak.getLocalTime() + ads);
            ads += adBreak.getDuration();
        }
    }

    private Profile profile() {
        Profile best = null;
        for (Profile profile : item.getProfiles()) {
            if (abrParameters == null) {
                return profile;
            }
            long bitrate = profile.getBitrate();
            if (bitrate >= abrParameters.getMinBitRate() && (abrParameters.getMaxBitRate() <= 0 || bitrate <= abrParameters.getMaxBitRate())
                    && (best == null || Math.abs(bitrate - abrParameters.getInitialBitRate()) < Math.abs(best.getBitrate() - abrParameters.getInitialBitRate()))) {
                best = profile;
            }
        }
        return best;
    }

    @Override
    public void prepareBuffer() {
        Log.i(TAG, "prepareBuffer " + bufferParameters);
        MediaPlayerItem buffering = item;
        qos(l -> l.onBufferStart());
        handler.post(() -> {
            if (item == buffering) {
                qos(l -> l.onBufferComplete());
            }
        });
    }

    @Override
    public void play() {
        if (status != PlayerState.PREPARED && status != PlayerState.PAUSED && status != PlayerState.SUSPENDED) {
            return;
        }
        Log.i(TAG, "play at " + position);
        setState(PlayerState.PLAYING, null);
        if (!started) {
            started = true;
            playback(l -> l.onPlayStart());
            Profile profile = profile();
            long at = getLocalTime();
            if (profile != null) {
                playback(l -> l.onProfileChanged(profile.getBitrate(), at));
            }
        } else if (currentAd != null) {
            customAd(l -> l.onAdPlaying());
        }
        clock = SystemClock.uptimeMillis();
        step(0);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    @Override
    public void pause() {
        if (status != PlayerState.PLAYING) {
            return;
        }
        advance();
        handler.removeCallbacks(tick);
        if (status == PlayerState.PLAYING) {
            Log.i(TAG, "pause at " + position);
            setState(PlayerState.PAUSED, null);
            if (currentAd != null) {
                customAd(l -> l.onAdPaused());
            }
        }
    }

    private void tick() {
        if (status == PlayerState.PLAYING) {
            advance();
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        long elapsed = now - clock;
        clock = now;
        if (!seeking) {
            step(elapsed);
        }
    }

    // Moves the playhead on by elapsed ms, through the ad breaks it reaches, up to the end.
    private void step(long elapsed) {
        while (status == PlayerState.PLAYING) {
            if (currentBreak != null) {
                long end = currentBreak.getTime() + currentBreak.getDuration();
                long to = Math.min(end, position + elapsed);
                elapsed -= to - position;
                position = to;
                adProgress();
                if (position < end) {
                    return;
                }
                endBreak();
                continue;
            }
            AdBreak next = null;
            for (AdBreak adBreak : breaks) {
                long time = adBreak.getTime();
                if (adBreak.getDuration() > 0 && time >= position && (time < position + elapsed || time == position)) {
                    next = adBreak;
                    break;
                }
            }
            if (next == null) {
                position += elapsed;
                break;
            }
            elapsed -= next.getTime() - position;
            position = next.getTime();
            startBreak(next);
        }
        long end = getPlaybackRange().getEnd();
        if (status == PlayerState.PLAYING && !item.isLive() && position >= end) {
            position = end;
            handler.removeCallbacks(tick);
            setState(PlayerState.COMPLETE, null);
            playback(l -> l.onPlayComplete());
        }
    }

    private AdPolicyInfo policyInfo(AdBreak adBreak) {
        return new AdPolicyInfo(Collections.singletonList(placement(adBreak)), position, position);
    }

    private static AdBreakPlacement placement(AdBreak adBreak) {
        return new AdBreakPlacement(adBreak, new PlacementInformation(PlacementInformation.Type.valueOf(adBreak.getType().name()),
                adBreak.getTime(), adBreak.getDuration()));
    }

    private void startBreak(AdBreak adBreak) {
        AdBreakPolicy policy = selector.selectPolicyForAdBreak(policyInfo(adBreak));
        Log.i(TAG, "reached " + adBreak + ": " + policy);
        if (policy == AdBreakPolicy.SKIP) {
            position = adBreak.getTime() + adBreak.getDuration();
            ads(l -> l.onAdBreakSkipped(adBreak));
            afterBreak();
            return;
        }
        currentBreak = adBreak;
        currentPolicy = policy;
        ads(l -> l.onAdBreakStart(adBreak));
        startAd(adBreak.adsIterator().next(), position);
    }

    private void startAd(Ad ad, long at) {
        AdBreak adBreak = currentBreak;
        currentAd = ad;
        adStart = at;
        ads(l -> l.onAdStart(adBreak, ad));
        customAd(l -> l.onAdStarted());
        customAd(l -> l.onAdPlaying());
    }

    // Reports the progress of the ad at the playhead, completing the ads it has passed.
    private void adProgress() {
        AdBreak adBreak = currentBreak;
        while (currentAd != null) {
            Ad ad = currentAd;
            long end = adStart + ad.getDuration();
            int progress = ad.getDuration() > 0 ? (int) (Math.min(position, end) - adStart) * 100 / (int) ad.getDuration() : 100;
            float remaining = Math.max(0, end - position) / 1000f;
            ads(l -> l.onAdProgress(adBreak, ad, progress));
            customAd(l -> l.onAdProgress(ad.getDuration() / 1000f, remaining));
            if (position < end) {
                return;
            }
            ads(l -> l.onAdComplete(adBreak, ad));
            customAd(l -> l.onAdStopped());
            currentAd = null;
            for (Iterator<Ad> it = adBreak.adsIterator(); it.hasNext(); ) {
                if (it.next() == ad && it.hasNext()) {
                    startAd(it.next(), end);
                }
            }
        }
    }

    private void endBreak() {
        AdBreak adBreak = currentBreak;
        currentBreak = null;
        ads(l -> l.onAdBreakComplete(adBreak));
        if (selector.selectWatchedPolicyForAdBreak(policyInfo(adBreak)) == AdBreakAsWatched.AD_BREAK_AS_WATCHED_ON_END) {
            adBreak.setWatched(true);
        }
        if (currentPolicy == AdBreakPolicy.REMOVE_AFTER_PLAY) {
            Log.i(TAG, "removing " + adBreak);
            breaks.remove(adBreak);
            layout();
            position -= adBreak.getDuration();
            playback(l -> l.onTimelineUpdated());
        }
        afterBreak();
    }

    // After a break that a seek plays, the next such break, or the seek's landing point.
    private void afterBreak() {
        if (!seekBreaks.isEmpty()) {
            position = seekBreaks.remove(0).getTime();
        } else if (landing >= 0) {
            position = toTimeline(landing);
            landing = -1;
        }
    }

    // A seek over ad breaks asks the policy selector which of them to play before landing; it
    // completes at the first of those (or at the landing point) on the next main-looper turn.
    @Override
    public void seekToLocalTime(long local) {
        if (seeking || status != PlayerState.PLAYING && status != PlayerState.PAUSED && status != PlayerState.COMPLETE) {
            return;
        }
        if (status == PlayerState.PLAYING) {
            advance();
        }
        Log.i(TAG, "seekToLocalTime " + local + " from " + getLocalTime());
        seeking = true;
        MediaPlayerItem seekingItem = item;
        qos(l -> l.onSeekStart());
        handler.post(() -> {
            if (item == seekingItem) {
                completeSeek(local);
            }
        });
    }

    private void completeSeek(long local) {
        seeking = false;
        clock = SystemClock.uptimeMillis();
        if (!item.isLive()) {
            local = Math.max(0, Math.min(local, item.getDuration()));
        }
        if (currentBreak != null) {
            AdBreak adBreak = currentBreak;
            Ad ad = currentAd;
            currentBreak = null;
            currentAd = null;
            if (ad != null) {
                ads(l -> l.onAdComplete(adBreak, ad));
                customAd(l -> l.onAdStopped());
            }
            ads(l -> l.onAdBreakComplete(adBreak));
        }
        long target = toTimeline(local);
        List<AdBreakPlacement> passed = new ArrayList<>();
        for (AdBreak adBreak : breaks) {
            long time = adBreak.getTime();
            if (adBreak.getDuration() > 0 && (position <= target ? time >= position && time < target : time >= target && time < position)) {
                passed.add(placement(adBreak));
            }
        }
        List<AdBreakPlacement> play = passed.isEmpty() ? null : selector.selectAdBreaksToPlay(new AdPolicyInfo(passed, position, target));
        seekBreaks.clear();
        landing = -1;
        if (play != null) {
            for (AdBreakPlacement placement : play) {
                seekBreaks.add(placement.getAdBreak());
            }
        }
        if (seekBreaks.isEmpty()) {
            position = target;
        } else {
            landing = local;
            position = seekBreaks.remove(0).getTime();
        }
        long at = getLocalTime();
        Log.i(TAG, "seek complete at " + at + (landing >= 0 ? ", landing at " + landing + " after " + (seekBreaks.size() + 1) + " breaks" : ""));
        qos(l -> l.onSeekComplete(at));
        if (status == PlayerState.COMPLETE) {
            setState(PlayerState.PAUSED, null);
        } else if (status == PlayerState.PLAYING) {
            step(0);
        }
    }

    private void clear() {
        handler.removeCallbacks(tick);
        item = null;
        selector = null;
        breaks.clear();
        seekBreaks.clear();
        currentBreak = null;
        currentAd = null;
        position = 0;
        landing = -1;
        started = false;
        seeking = false;
    }

    @Override
    public void reset() {
        Log.i(TAG, "reset");
        clear();
        setState(PlayerState.IDLE, null);
    }

    @Override
    public void release() {
        Log.i(TAG, "release");
        clear();
        setState(PlayerState.RELEASED, null);
        listeners.clear();
    }

    @Override
    public long getCurrentTime() {
        return position;
    }

    @Override
    public long getLocalTime() {
        return convertToLocalTime(position);
    }

    @Override
    public long convertToLocalTime(long time) {
        long local = time;
        for (AdBreak adBreak : breaks) {
            if (time >= adBreak.getTime() + adBreak.getDuration()) {
                local -= adBreak.getDuration();
            } else if (time > adBreak.getTime()) {
                local -= time - adBreak.getTime();
            }
        }
        return local;
    }

    private long toTimeline(long local) {
        long time = local;
        for (AdBreak adBreak : breaks) {
            if (adBreak.getLocalTime() < local) {
                time += adBreak.getDuration();
            }
        }
        return time;
    }

    @Override
    public TimeRange getPlaybackRange() {
        return new TimeRange(0, item != null ? toTimeline(item.getDuration() + 1) - 1 : 0);
    }

    @Override
    public Timeline<TimelineMarker> getTimeline() {
        return new Timeline<TimelineMarker>(new ArrayList<>(breaks));
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public View getCustomAdView() {
        return customAdView;
    }

    @Override
    public View createCustomAdView() {
        customAdView = new View(context);
        return customAdView;
    }

    @Override
    public void setCCStyle(TextFormat format) {
        Log.i(TAG, "setCCStyle " + format);
    }

    @Override
    public void setCCVisibility(Visibility visibility) {
        Log.i(TAG, "setCCVisibility " + visibility);
        ccVisibility = visibility;
    }

    @Override
    public Visibility getCCVisibility() {
        return ccVisibility;
    }

    @Override
    public void setVolume(int volume) {
        Log.i(TAG, "setVolume " + volume);
    }

    @Override
    public void setABRControlParameters(ABRControlParameters parameters) {
        Log.i(TAG, "setABRControlParameters " + parameters);
        abrParameters = parameters;
    }

    @Override
    public void setBufferControlParameters(BufferControlParameters parameters) {
        Log.i(TAG, "setBufferControlParameters " + parameters);
        bufferParameters = parameters;
    }

    @Override
    public BufferControlParameters getBufferControlParameters() {
        return bufferParameters;
    }

    @Override
    public DRMManager getDRMManager() {
        return drmManager;
    }
}
