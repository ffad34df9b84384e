// Stand-in for the Cast framework's CastContext: one per app; it watches the app's MediaRouter for
// cast devices, starts a session when a cast route is selected, and tells cast-state listeners of
// each change of the cast state.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public final class CastContext {
    static final String TAG = "Cast";
    private static CastContext sInstance;

    private final Context mApp;
    private final SessionManager mSessionManager = new SessionManager(this);
    private final List<CastStateListener> mStateListeners = new ArrayList<>();
    private int mCastState;

    private CastContext(Context app) {
        mApp = app;
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK").build();
        MediaRouter.getInstance(app).addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
                updateCastState();
            }

            @Override
            public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
                updateCastState();
            }

            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                CastDevice device = CastDevice.getFromBundle(route.getExtras());
                if (device != null) {
                    mSessionManager.startSession(device);
                }
            }
        });
        mCastState = castState();
    }

    public static CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new CastContext(app);
        }
        return sInstance;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        Log.i(TAG, "addCastStateListener");
        mStateListeners.add(listener);
    }

    void updateCastState() {
        int state = castState();
        if (state != mCastState) {
            mCastState = state;
            Log.i(TAG, "cast state " + state);
            for (CastStateListener listener : new ArrayList<>(mStateListeners)) {
                listener.onCastStateChanged(state);
            }
        }
    }

    private int castState() {
        CastSession session = mSessionManager.getCurrentCastSession();
        if (session != null) {
            return session.isConnected() ? CastState.CONNECTED : CastState.CONNECTING;
        }
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(mApp).getRoutes()) {
            if (CastDevice.getFromBundle(route.getExtras()) != null) {
                return CastState.NOT_CONNECTED;
            }
        }
        return CastState.NO_DEVICES_AVAILABLE;
    }
}
