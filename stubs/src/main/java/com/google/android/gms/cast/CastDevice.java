// Stand-in for the Cast SDK's CastDevice: a cast device on the network, carried in its media
// route's extras; an unreachable one cannot start a session.
package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.Serializable;

public final class CastDevice implements Serializable {
    private static final String EXTRA = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    private final String mId;
    private final boolean mReachable;

    public CastDevice(String id, boolean reachable) {
        mId = id;
        mReachable = reachable;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return extras == null ? null : (CastDevice) extras.getSerializable(EXTRA);
    }

    public void putInBundle(Bundle extras) {
        extras.putSerializable(EXTRA, this);
    }

    public String getDeviceId() {
        return mId;
    }

    public boolean isReachable() {
        return mReachable;
    }
}
