// Stand-in for the Cast framework's CastContext: one per app, with the options of the OptionsProvider
// that the app's manifest names; it watches the app's MediaRouter for cast devices, starts a session
// when a cast route is selected, and tells cast-state listeners of each change of the cast state.
// tapMediaNotification plays the user's tap on the media notification or mini controller.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.ArrayList;
import java.util.List;

public final class CastContext {
    static final String TAG = "Cast";
    private static final String OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext sInstance;

    private final Context mApp;
    private final CastOptions mOptions;
    private final SessionManager mSessionManager = new SessionManager(this);
    private final List<CastStateListener> mStateListeners = new ArrayList<>();
    private int mCastState;

    private CastContext(Context app, CastOptions options) {
        mApp = app;
        mOptions = options;
        // Routes are chosen by the generic remote-playback category here. The Cast SDK selects by
        // a cast category built from the receiver application id, which leaves out devices that
        // only serve other receivers.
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
        // A new instance replaces the old one whenever the application context differs, and no
        // thread is checked. The Cast SDK keeps one instance and throws IllegalStateException when
        // called off the main thread.
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new CastContext(app, providedOptions(app));
        }
        return sInstance;
    }

    private static CastOptions providedOptions(Context app) {
        String name = null;
        try {
            Bundle metaData = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            name = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER);
            if (name == null) {
                throw new IllegalStateException("The manifest's application names no " + OPTIONS_PROVIDER);
            }
            Object provider = Class.forName(name).getDeclaredConstructor().newInstance();
            if (!(provider instanceof OptionsProvider)) {
                throw new IllegalStateException(name + " is not an OptionsProvider");
            }
            CastOptions options = ((OptionsProvider) provider).getCastOptions(app);
            Log.i(TAG, "receiver " + options.getReceiverApplicationId());
            return options;
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to create the OptionsProvider " + name, e);
        }
    }

    /** The user's part: during a session, a tap on the media notification or the mini controller opens the expanded controls. */
    public void tapMediaNotification() {
        Log.i(TAG, "media notification tapped");
        CastSession session = mSessionManager.getCurrentCastSession();
        CastMediaOptions media = mOptions.getCastMediaOptions();
        if (session != null && session.isConnected() && media != null && media.getExpandedControllerActivityClassName() != null) {
            mApp.startActivity(new Intent().setClassName(mApp, media.getExpandedControllerActivityClassName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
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
