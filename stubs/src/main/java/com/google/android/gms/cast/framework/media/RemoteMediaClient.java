// Stand-in for the Cast framework's RemoteMediaClient: plays media on the session's device. load
// sets a MediaStatus (load(null, ...) loads nothing); play, pause, stop, seek, setActiveMediaTracks
// and requestStatus change it, and each change calls the listeners' onStatusUpdated. While media is
// loaded, progress listeners are called at their period as the main-looper clock passes, with the
// position following SystemClock.uptimeMillis() while playing.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteMediaClient {
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;
    private static final String TAG = "Cast";

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CastSession mSession;
    private final List<Listener> mListeners = new ArrayList<>();
    private final Map<ProgressListener, Runnable> mProgressListeners = new HashMap<>();
    private MediaInfo mMediaInfo;
    private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    private long mPosition;
    private long mPositionTime;
    private long[] mActiveTrackIds = new long[0];
    private MediaStatus mStatus;

    public RemoteMediaClient(CastSession session) {
        mSession = session;
    }

    public MediaStatus getMediaStatus() {
        return mStatus;
    }

    public void addListener(Listener listener) {
        Log.i(TAG, "RemoteMediaClient.addListener");
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        Log.i(TAG, "RemoteMediaClient.removeListener");
        mListeners.remove(listener);
    }

    public void addProgressListener(final ProgressListener listener, final long periodMs) {
        Log.i(TAG, "RemoteMediaClient.addProgressListener(" + periodMs + ")");
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (mSession.isConnected()) {
                    if (loaded()) {
                        listener.onProgressUpdated(position(), mMediaInfo.getStreamDuration());
                    }
                    mHandler.postDelayed(this, periodMs);
                }
            }
        };
        removeTick(mProgressListeners.put(listener, tick));
        mHandler.postDelayed(tick, periodMs);
    }

    public void removeProgressListener(ProgressListener listener) {
        Log.i(TAG, "RemoteMediaClient.removeProgressListener");
        removeTick(mProgressListeners.remove(listener));
    }

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        Log.i(TAG, "RemoteMediaClient.load(" + mediaInfo + ", " + autoplay + ", " + playPosition + ")");
        if (mediaInfo != null && mSession.isConnected()) {
            mMediaInfo = mediaInfo;
            mActiveTrackIds = new long[0];
            change(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, playPosition);
        }
    }

    public void play() {
        Log.i(TAG, "RemoteMediaClient.play");
        if (loaded()) {
            change(MediaStatus.PLAYER_STATE_PLAYING, position());
        }
    }

    public void pause() {
        Log.i(TAG, "RemoteMediaClient.pause");
        if (loaded()) {
            change(MediaStatus.PLAYER_STATE_PAUSED, position());
        }
    }

    public void stop() {
        Log.i(TAG, "RemoteMediaClient.stop");
        if (loaded()) {
            change(MediaStatus.PLAYER_STATE_IDLE, position());
        }
    }

    public void seek(long position, int resumeState) {
        Log.i(TAG, "RemoteMediaClient.seek(" + position + ", " + resumeState + ")");
        if (loaded()) {
            change(resumeState == RESUME_STATE_PLAY ? MediaStatus.PLAYER_STATE_PLAYING
                    : resumeState == RESUME_STATE_PAUSE ? MediaStatus.PLAYER_STATE_PAUSED : mPlayerState, position);
        }
    }

    public void setActiveMediaTracks(long[] trackIds) {
        Log.i(TAG, "RemoteMediaClient.setActiveMediaTracks(" + Arrays.toString(trackIds) + ")");
        if (loaded()) {
            mActiveTrackIds = trackIds.clone();
            change(mPlayerState, position());
        }
    }

    public void requestStatus() {
        Log.i(TAG, "RemoteMediaClient.requestStatus");
        if (mSession.isConnected()) {
            change(mPlayerState, position());
        }
    }

    private boolean loaded() {
        return mSession.isConnected() && mMediaInfo != null && mPlayerState != MediaStatus.PLAYER_STATE_IDLE;
    }

    private long position() {
        long now = SystemClock.uptimeMillis();
        return mPlayerState == MediaStatus.PLAYER_STATE_PLAYING ? mPosition + now - mPositionTime : mPosition;
    }

    private void change(int playerState, long position) {
        mPlayerState = playerState;
        mPosition = position;
        mPositionTime = SystemClock.uptimeMillis();
        if (mMediaInfo != null) {
            mStatus = new MediaStatus(mMediaInfo, playerState, position, mActiveTrackIds.clone());
            Log.i(TAG, "RemoteMediaClient status: " + mStatus);
        }
        // Listeners hear onStatusUpdated before the calling method returns; the real client calls
        // them when a status message comes back from the receiver.
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onStatusUpdated();
        }
    }

    private void removeTick(Runnable tick) {
        if (tick != null) {
            mHandler.removeCallbacks(tick);
        }
    }
}
