// Stand-in for Adobe Media Heartbeat: logs each track call under "Heartbeat" with the values of
// its MediaObject and context data, and the delegate's playhead and QoS object at that moment.
package com.adobe.primetime.va.simple;

import android.util.Log;

import java.util.Map;

public class MediaHeartbeat {
    public static final String TAG = "Heartbeat";

    public interface MediaHeartbeatDelegate {
        MediaObject getQoSObject();

        Double getCurrentPlaybackTime();
    }

    public enum Event {
        AdBreakStart, AdBreakComplete, AdStart, AdComplete, ChapterStart, ChapterComplete, ChapterSkip,
        SeekStart, SeekComplete, BufferStart, BufferComplete, BitrateChange, TimedMetadataUpdate
    }

    private final MediaHeartbeatDelegate delegate;

    public MediaHeartbeat(MediaHeartbeatDelegate delegate, MediaHeartbeatConfig config) {
        this.delegate = delegate;
        Log.i(TAG, "MediaHeartbeat " + config);
    }

    private static MediaObject object(Object... keysAndValues) {
        MediaObject object = new MediaObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.setValue((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    public static MediaObject createMediaObject(String name, String mediaId, double length, String streamType) {
        return object("name", name, "id", mediaId, "length", length, "streamType", streamType);
    }

    public static MediaObject createAdBreakObject(String name, long position, double startTime) {
        return object("name", name, "position", position, "startTime", startTime);
    }

    public static MediaObject createAdObject(String name, String adId, long position, double length) {
        return object("name", name, "id", adId, "position", position, "length", length);
    }

    public static MediaObject createChapterObject(String name, long position, double length, double startTime) {
        return object("name", name, "position", position, "length", length, "startTime", startTime);
    }

    public static MediaObject createQoSObject(long bitrate, double startupTime, double fps, long droppedFrames) {
        return object("bitrate", bitrate, "startupTime", startupTime, "fps", fps, "droppedFrames", droppedFrames);
    }

    public static MediaObject createTimedMetadataObject(String priv) {
        return object("priv", priv);
    }

    public void trackSessionStart(MediaObject media, Map<String, String> data) {
        track("trackSessionStart", media, data);
    }

    public void trackSessionEnd() {
        track("trackSessionEnd", null, null);
    }

    public void trackPlay() {
        track("trackPlay", null, null);
    }

    public void trackPause() {
        track("trackPause", null, null);
    }

    public void trackComplete() {
        track("trackComplete", null, null);
    }

    public void trackError(String errorId) {
        track("trackError " + errorId, null, null);
    }

    public void trackEvent(Event event, MediaObject info, Map<String, String> data) {
        track("trackEvent " + event, info, data);
    }

    /**
     * The delegate is asked only at each track call here, while the real MediaHeartbeat also polls
     * its playhead and QoS object on its own timer during a session.
     */
    private void track(String call, MediaObject info, Map<String, String> data) {
        Log.i(TAG, call + (info != null ? " " + info : "") + (data != null ? " data=" + data : "")
                + " playhead=" + delegate.getCurrentPlaybackTime() + " qos=" + delegate.getQoSObject());
    }
}
