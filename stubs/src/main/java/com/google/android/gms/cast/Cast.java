// Stand-in for the Cast SDK's Cast: Cast.API connects a GoogleApiClient to the current session's
// device, which then calls the options' Listener (application status on connect, volume changes,
// application disconnected when the device ends its app).
package com.google.android.gms.cast;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.api.Api;

public final class Cast {
    public static final Api<CastOptions> API = new Api<>("Cast.API", (context, options) -> {
        CastSession session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
        // This stub connects only to the device of a connected framework session. The real
        // Cast.API opens its own connection to the given device, with no CastContext.
        if (session == null || !session.isConnected()
                || !session.getCastDevice().getDeviceId().equals(options.mDevice.getDeviceId())) {
            return null;
        }
        session.addCastListener(options.mListener);
        options.mListener.onApplicationStatusChanged();
        return () -> session.removeCastListener(options.mListener);
    });

    private Cast() {
    }

    public static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public static final class CastOptions {
        final CastDevice mDevice;
        final Listener mListener;

        private CastOptions(CastDevice device, Listener listener) {
            mDevice = device;
            mListener = listener;
        }

        public static final class Builder {
            private final CastDevice mDevice;
            private final Listener mListener;

            public Builder(CastDevice device, Listener listener) {
                mDevice = device;
                mListener = listener;
            }

            public CastOptions build() {
                return new CastOptions(mDevice, mListener);
            }
        }
    }
}
