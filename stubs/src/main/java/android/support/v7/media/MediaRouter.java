// Stand-in for the support library's MediaRouter: one per app, it lists the local route plus a
// remote-playback route for each cast device on the network, tells the callbacks whose selector
// matches when the cast provider appears or changes, and tells them of the selected route (the Cast
// framework's CastContext then starts a session). putDeviceOnNetwork plays the network's part.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
    private static final String TAG = "MediaRouter";
    private static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
    private static MediaRouter sInstance;

    private final Context mApp;
    private final List<RouteInfo> mRoutes = new ArrayList<>();
    private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();
    private final ProviderInfo mCastProvider = new ProviderInfo();
    private RouteInfo mSelectedRoute;

    private MediaRouter(Context app) {
        mApp = app;
        mSelectedRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", "android.media.intent.category.LIVE_AUDIO", new Bundle());
        mRoutes.add(mSelectedRoute);
    }

    /**
     * No main-thread check is made here; the support library throws IllegalStateException when
     * called off the main thread.
     */
    public static MediaRouter getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new MediaRouter(app);
        }
        return sInstance;
    }

    /** The network's part: a cast device appears on the network, or its name or reachability changes. */
    public static void putDeviceOnNetwork(Context context, String deviceId, String name, boolean reachable) {
        Log.i(TAG, "device on network: " + deviceId + " " + name + (reachable ? "" : " (unreachable)"));
        MediaRouter router = getInstance(context);
        boolean providerAdded = router.mRoutes.size() == 1;
        Bundle extras = new Bundle();
        new CastDevice(deviceId, reachable).putInBundle(extras);
        RouteInfo route = new RouteInfo("cast-" + deviceId, name, CATEGORY_REMOTE_PLAYBACK, extras);
        router.mRoutes.removeIf(r -> r.mId.equals(route.mId));
        router.mRoutes.add(route);
        for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<>(router.mCallbacks.entrySet())) {
            if (entry.getValue().mCategories.contains(CATEGORY_REMOTE_PLAYBACK)) {
                if (providerAdded) {
                    entry.getKey().onProviderAdded(router, router.mCastProvider);
                } else {
                    entry.getKey().onProviderChanged(router, router.mCastProvider);
                }
            }
        }
    }

    /**
     * A null selector fails on the log line with NullPointerException, where the library throws
     * IllegalArgumentException. Calls off the main thread pass here but throw in the library.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback) {
        Log.i(TAG, "addCallback(" + selector.mCategories + ")");
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        mCallbacks.put(callback, selector);
    }

    public void removeCallback(Callback callback) {
        Log.i(TAG, "removeCallback");
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        mCallbacks.remove(callback);
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(mRoutes);
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    /**
     * A null route fails with NullPointerException rather than the library's
     * IllegalArgumentException, and no main-thread check is made.
     */
    public void selectRoute(RouteInfo route) {
        Log.i(TAG, "selectRoute(" + route.mId + ")");
        mSelectedRoute = route;
        for (Map.Entry<Callback, MediaRouteSelector> entry : new ArrayList<>(mCallbacks.entrySet())) {
            if (entry.getValue().mCategories.contains(route.mCategory)) {
                entry.getKey().onRouteSelected(this, route);
            }
        }
    }

    public static final class RouteInfo {
        private final String mId;
        private final String mName;
        private final String mCategory;
        private final Bundle mExtras;

        RouteInfo(String id, String name, String category, Bundle extras) {
            mId = id;
            mName = name;
            mCategory = category;
            mExtras = extras;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public Bundle getExtras() {
            return mExtras;
        }
    }

    public static final class ProviderInfo {
    }

    public abstract static class Callback {
        public void onProviderAdded(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {
        }

        public void onProviderChanged(MediaRouter router, ProviderInfo provider) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }
    }
}
