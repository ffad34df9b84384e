// Stand-in for the Cast framework's CastSession: a session with one cast device; it keeps the
// device's volume and mute, tells the Cast listeners of changes, and has the device's media client.
// stopApplicationOnDevice plays the device's part: its app stops and the session ends.
package com.google.android.gms.cast.framework;

import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

public class CastSession {
    static final int CONNECTING = 0;
    static final int CONNECTED = 1;
    static final int DISCONNECTING = 2;
    static final int DISCONNECTED = 3;
    private static final int APPLICATION_NOT_RUNNING = 2005;

    private final SessionManager mManager;
    private final CastDevice mDevice;
    private final List<Cast.Listener> mCastListeners = new ArrayList<>();
    private final RemoteMediaClient mMediaClient;
    int mState = CONNECTING;
    private double mVolume = 1;
    private boolean mMute;

    CastSession(SessionManager manager, CastDevice device) {
        mManager = manager;
        mDevice = device;
        mMediaClient = new RemoteMediaClient(this);
    }

    public CastDevice getCastDevice() {
        return mDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return isConnected() ? mMediaClient : null;
    }

    public boolean isConnected() {
        return mState == CONNECTED;
    }

    public boolean isDisconnecting() {
        return mState == DISCONNECTING;
    }

    public boolean isDisconnected() {
        return mState == DISCONNECTED;
    }

    public double getVolume() {
        checkConnected();
        return mVolume;
    }

    public boolean isMute() {
        checkConnected();
        return mMute;
    }

    /**
     * Cast listeners hear onVolumeChanged before this returns, and only when the value differs;
     * the real session sends the request to the device, and the listeners hear of it when the
     * device reports its new volume.
     */
    public void setVolume(double volume) {
        Log.i(CastContext.TAG, "setVolume(" + volume + ")");
        checkConnected();
        if (!(volume >= 0 && volume <= 1)) {
            throw new IllegalArgumentException("Volume out of range: " + volume);
        }
        if (volume != mVolume) {
            mVolume = volume;
            volumeChanged();
        }
    }

    public void setMute(boolean mute) {
        Log.i(CastContext.TAG, "setMute(" + mute + ")");
        checkConnected();
        if (mute != mMute) {
            mMute = mute;
            volumeChanged();
        }
    }

    public void addCastListener(Cast.Listener listener) {
        mCastListeners.add(listener);
    }

    public void removeCastListener(Cast.Listener listener) {
        mCastListeners.remove(listener);
    }

    /** The device's part: the app on the device stops, which ends the session from the device side. */
    public void stopApplicationOnDevice() {
        Log.i(CastContext.TAG, "application stopped on " + mDevice.getDeviceId());
        for (Cast.Listener listener : new ArrayList<>(mCastListeners)) {
            listener.onApplicationDisconnected(APPLICATION_NOT_RUNNING);
        }
        if (mManager.getCurrentCastSession() == this) {
            mManager.endSession(APPLICATION_NOT_RUNNING);
        }
    }

    private void volumeChanged() {
        for (Cast.Listener listener : new ArrayList<>(mCastListeners)) {
            listener.onVolumeChanged();
        }
    }

    private void checkConnected() {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to a device");
        }
    }
}
