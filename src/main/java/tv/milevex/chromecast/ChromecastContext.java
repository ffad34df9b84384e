/*
 * Connects a native engine to the Google Cast framework on Android. Native code calls the
 * underscore-prefixed public methods; each one posts its work to the activity's UI thread and
 * sends results back through the native methods, passing the stored mNativePointer. During
 * discovery a MediaRouter callback sends the route list to native whenever a route provider
 * changes. Connecting builds a GoogleApiClient with a CastListener for the chosen device and then
 * selects its route. While a cast session exists, listeners attached to the session's
 * RemoteMediaClient forward media status and stream position. After _Cleanup has run, no method
 * that posts through mActivity may be called.
 */
package tv.milevex.chromecast;

import android.net.Uri;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.WebImage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.milevex.youiengine.CYIActivity;

public class ChromecastContext
{
    /**
     * Log tag used for all log output from this class and its inner listeners.
     */
    private static final String TAG = "ChromecastContext";

    /**
     * Serves as the Android context and as the way to post work to the UI thread; _Cleanup sets it
     * to null as its last step.
     */
    private CYIActivity mActivity;
    /**
     * Opaque handle, stored unchanged and passed as the first argument of every native callback.
     */
    private long mNativePointer;
    /**
     * Replaced on each ConnectCastApi call and cleared whenever mApiClient is dropped, so it
     * belongs to the current client.
     */
    private Cast.Listener mCastListener;
    /**
     * Null until a device is connected; _CastStateChanged reads null as "no client built yet" and
     * only then builds one.
     */
    private GoogleApiClient mApiClient;

    /**
     * The media client the listeners were last attached to, kept so they can still be removed
     * after the current session no longer returns a client.
     */
    private RemoteMediaClient mRemoteMediaClient;
    /**
     * Non-null exactly while listeners are attached; CastListener checks it to decide whether
     * listeners still need attaching.
     */
    private RemoteMediaClient.Listener mMediaClientListener;
    /**
     * Set and cleared together with mMediaClientListener.
     */
    private RemoteMediaClient.ProgressListener mProgressListener;
    /**
     * Last known stream position in milliseconds. It is written from listener callbacks and read
     * by _GetStreamPosition without going through the UI thread, so it is volatile.
     */
    private volatile long mMediaProgress;
    /**
     * mCallback and mSelector are created in the constructor's UI-thread task, so they are null
     * until that task has run.
     */
    private MediaRouter.Callback mCallback;
    private MediaRouteSelector mSelector;
    /**
     * When true, the next application status change on a live session detaches and reattaches the
     * media listeners, then clears the flag.
     */
    private boolean mForceMediaClientListenerDisconnect;

    /**
     * Receives every router route as an Object array of RouteInfo, or null when the router returns
     * no list.
     */
    public native void nativeDeviceListUpdated(long nativePointer, Object[] routes);

    /**
     * Receives the selected route and its CastDevice, or null for both when there is no session or
     * no device.
     */
    public native void nativeCurrentDeviceFetched(long nativePointer, MediaRouter.RouteInfo currentRoute, CastDevice currentDevice);

    /**
     * The status may be null when there is no media client or it has no status.
     */
    public native void nativeMediaStatusUpdated(long nativePointer, Object mediaStatus);

    /**
     * Reports the session's volume level and mute state.
     */
    public native void nativeDeviceVolumeUpdated(long nativePointer, double volume, boolean muted);

    /**
     * Called when _ConnectToDevice finds no route with the requested id.
     */
    public native void nativeConnectionToDeviceFailed(long nativePointer);

    /**
     * Only stores the references itself; the MediaRouter setup and the reconnection to an existing
     * session happen later on the UI thread.
     */
    public ChromecastContext(CYIActivity activity, long nativePointer)
    {
        mActivity = activity;
        mNativePointer = nativePointer;

        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mCallback = new DiscoveryCallback();
                mSelector = new MediaRouteSelector.Builder()
                        .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                        .build();

                // If a cast session already exists, reconnect the cast api and media client listeners
                CastSession sessionCheck = CastContext.getSharedInstance(mActivity).getSessionManager().getCurrentCastSession();
                if ( sessionCheck != null)
                {
                    ConnectCastApi(sessionCheck.getCastDevice());
                    ConnectMediaClientListeners();
                }
                mForceMediaClientListenerDisconnect = false;
            }
        });
    }

    /**
     * Order matters here. The router callback is removed before mCallback is set to null, and
     * listeners are detached while mActivity is still set because GetMediaClient needs it as a
     * context.
     */
    public void _Cleanup()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
                mediaRouter.removeCallback(mCallback);
                mCallback = null;
                mSelector = null;
                DisconnectMediaClientListeners();

                if(mApiClient != null)
                {
                    mApiClient.disconnect();
                    mApiClient = null;
                }
                mCastListener = null;
                // Cleared last. Every posting method dereferences mActivity, so this must be the
                // final call on the object.
                mActivity = null;
            }
        });
    }

    /**
     * Only CONNECTED is acted on; every other state is ignored. An API client is built only if
     * none exists, so a client made by _ConnectToDevice is kept. Listeners are reattached each
     * time, because ConnectMediaClientListeners first removes any old ones.
     */
    public void _CastStateChanged(final int castState)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(castState == CastState.CONNECTED)
                {
                    if(mApiClient == null)
                    {
                        SessionManager sessionManager = CastContext.getSharedInstance(mActivity).getSessionManager();
                        CastSession session = sessionManager.getCurrentCastSession();
                        if(session != null)
                        {
                            CastDevice device = session.getCastDevice();
                            ConnectCastApi(device);
                        }
                    }
                    ConnectMediaClientListeners();
                }
            }
        });
    }

    /**
     * Registers mCallback under the remote-playback selector; from then on, DiscoveryCallback
     * reports routes whenever a provider is added, removed or changed.
     */
    public void _StartDiscovery()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
                mediaRouter.addCallback(mSelector, mCallback);
            }
        });
    }

    /**
     * Only unregisters the callback; mCallback is kept, so _StartDiscovery can register it again
     * later.
     */
    public void _StopDiscovery()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
                mediaRouter.removeCallback(mCallback);
            }
        });
    }

    /**
     * A one-off report of the router's current routes, outside the discovery callbacks.
     */
    public void _FetchAvailableDevices()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
                List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
                nativeDeviceListUpdated(mNativePointer, routes == null ? null : routes.toArray());
            }
        });
    }

    /**
     * Sends whatever status the current session's media client holds, or null when there is no
     * session.
     */
    public void _FetchMediaStatus()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MediaStatus mediaStatus = null;

                RemoteMediaClient remoteMediaClient = GetMediaClient();
                if (remoteMediaClient != null)
                {
                    mediaStatus = remoteMediaClient.getMediaStatus();
                }

                nativeMediaStatusUpdated(mNativePointer, mediaStatus);
            }
        });
    }

    /**
     * Reads the cached value directly instead of posting, so it returns at once with the last
     * position a listener stored, in milliseconds; it is 0 before any update.
     */
    public long _GetStreamPosition()
    {
        return mMediaProgress;
    }

    /**
     * Nothing is sent when there is no session, and nothing is sent if reading the volume throws
     * IllegalStateException.
     */
    public void _FetchDeviceVolume()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SessionManager sessionManager = CastContext.getSharedInstance(mActivity).getSessionManager();
                CastSession session = sessionManager.getCurrentCastSession();
                if (session != null)
                {
                    try {
                        double vol = session.getVolume();
                        boolean muted = session.isMute();
                        nativeDeviceVolumeUpdated(mNativePointer, vol, muted);
                    }
                    catch (IllegalStateException e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread without posting, and returns null for a null route.
     */
    public CastDevice _GetCastDevice(final MediaRouter.RouteInfo route)
    {
        return route != null ?
            CastDevice.getFromBundle(route.getExtras()) :
            null;
    }

    /**
     * A device is reported only when a session exists and the selected route's extras yield a
     * CastDevice; otherwise native receives null for both arguments.
     */
    public void _FetchCurrentDevice()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MediaRouter.RouteInfo currentRoute = null;
                CastDevice currentDevice = null;
                SessionManager sessionManager = CastContext.getSharedInstance(mActivity).getSessionManager();
                CastSession session = sessionManager.getCurrentCastSession();

                if (session != null)
                {
                    MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
                    currentRoute = mediaRouter.getSelectedRoute();
                    if(currentRoute != null)
                    {
                        currentDevice = CastDevice.getFromBundle(currentRoute.getExtras());
                    }
                }
                if(currentDevice != null)
                {
                    // currentRoute cannot be null here, because currentDevice is only set after
                    // currentRoute is checked.
                    Log.i(TAG, "MediaRoute : _GetConnectedRoute, found current device. Reporting to native : " + currentRoute.getName());
                    nativeCurrentDeviceFetched(mNativePointer, currentRoute, currentDevice);
                }
                else
                {
                    Log.i(TAG, "MediaRoute : _GetConnectedRoute, device is null. Reporting null to native");
                    nativeCurrentDeviceFetched(mNativePointer, null, null);
                }
            }
        });
    }

    public void _RequestMediaStatusUpdate()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RemoteMediaClient remoteMediaClient = GetMediaClient();
                if (remoteMediaClient != null)
                {
                    remoteMediaClient.requestStatus();
                }
            }
        });
    }

    /**
     * Finds the route by an exact id match (compareTo equals 0), taking the first match. For
     * example, with route ids "a" and "b" and routeId "b", the second route is chosen. If no route
     * matches, native is told the connection failed.
     */
    public void _ConnectToDevice(final String routeId)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MediaRouter.RouteInfo route = null;
                MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
                List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
                for(int i = 0; i < routes.size(); i++)
                {
                    if(routes.get(i).getId().compareTo(routeId) == 0)
                    {
                        route = routes.get(i);
                        break;
                    }
                }

                if(route != null)
                {
                    // The API client for the device is built and connected before the route is
                    // selected.
                    CastDevice device = CastDevice.getFromBundle(route.getExtras());
                    ConnectCastApi(device);
                    mediaRouter.selectRoute(route);
                }
                else
                {
                    // Could not find device. Send error.
                    nativeConnectionToDeviceFailed(mNativePointer);
                }
            }
        });
    }

    /**
     * Ends the session with stopCasting false, so the receiver application is not asked to stop.
     * The listeners and the API client are torn down only when an API client exists.
     */
    private void _Disconnect()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SessionManager sessionManager = CastContext.getSharedInstance(mActivity).getSessionManager();
                sessionManager.endCurrentSession(false);

                if (mApiClient != null) {
                    DisconnectMediaClientListeners();

                    if (mApiClient.isConnected())
                    {
                        // Only a connected client is disconnected; the reference is dropped either
                        // way.
                        mApiClient.disconnect();
                    }
                    mCastListener = null;
                    mApiClient = null;
                }
            }
        });
    }

    /**
     * Does nothing when there is no session.
     */
    public void _Play(final String mediaJson, final long playPosition)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RemoteMediaClient remoteMediaClient = GetMediaClient();
                if(remoteMediaClient != null)
                {
                    // ConstructMediaInfo returns null for malformed JSON or missing required keys,
                    // and then nothing is loaded.
                    MediaInfo mediaInfo = ConstructMediaInfo(mediaJson);
                    // playPosition is in seconds, and the cast api takes milliseconds, so multiply by 1000
                    if (mediaInfo != null)
                    {
                        // The second argument starts playback automatically. For example, a
                        // playPosition of 90 seconds becomes 90000 milliseconds.
                        remoteMediaClient.load(mediaInfo, true, playPosition*1000);
                    }
                }
            }
        });
    }

    /**
     * Pauses the current item; does nothing without a session.
     */
    public void _Pause()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RemoteMediaClient remoteMediaClient = GetMediaClient();
                if(remoteMediaClient != null)
                {
                    remoteMediaClient.pause();
                }
            }
        });
    }

    /**
     * Resumes by calling play on the media client; does nothing without a session.
     */
    public void _Resume()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RemoteMediaClient remoteMediaClient = GetMediaClient();
                if(remoteMediaClient != null)
                {
                    remoteMediaClient.play();
                }
            }
        });
    }

    /**
     * Stops the current item; does nothing without a session.
     */
    public void _Stop()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RemoteMediaClient remoteMediaClient = GetMediaClient();
                if(remoteMediaClient != null)
                {
                    remoteMediaClient.stop();
                }
            }
        });
    }

    /**
     * Passes position through unchanged, without the seconds-to-milliseconds scaling _Play
     * applies, so the caller must supply the value the cast api expects. resumeState goes straight
     * to the media client.
     */
    public void _Seek(final long position, final int resumeState)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RemoteMediaClient remoteMediaClient = GetMediaClient();
                if(remoteMediaClient != null)
                {
                    remoteMediaClient.seek(position, resumeState);
                }
            }
        });
    }

    /**
     * The volume is set before mute, and any exception is swallowed. If setVolume throws, the mute
     * state is not applied.
     */
    public void _SetDeviceVolume(final double volumeLevel, final boolean muted)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SessionManager sessionManager = CastContext.getSharedInstance(mActivity).getSessionManager();
                CastSession session = sessionManager.getCurrentCastSession();
                if (session != null)
                {
                    try {
                        session.setVolume(volumeLevel);
                        session.setMute(muted);
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
        });
    }

    /**
     * Passes the track ids to the media client as given; does nothing without a session.
     */
    public void _SelectTracks(final long[] activeTrackIds)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RemoteMediaClient remoteMediaClient = GetMediaClient();
                 if(remoteMediaClient != null)
                 {
                     remoteMediaClient.setActiveMediaTracks(activeTrackIds);
                 }
            }
        });
    }

    /**
     * A null device does nothing and leaves any previous mApiClient in place. Otherwise each call
     * disconnects the previous client and builds and connects a new client with a new
     * CastListener.
     */
    private void ConnectCastApi(CastDevice device)
    {
        // Connect to the cast api
        if(device != null)
        {
            // Only a connected client is disconnected before the new one replaces it.
            if (mApiClient != null && mApiClient.isConnected())
            {
                mApiClient.disconnect();
            }
            mCastListener = new CastListener();
            Cast.CastOptions apiOptions = new Cast.CastOptions.Builder(device, mCastListener).build();

            mApiClient = new GoogleApiClient.Builder(mActivity)
                    .addApi(Cast.API, apiOptions)
                    .build();
            // Starts the connection; the CastListener built above receives the application and
            // volume events for this client.
            mApiClient.connect();
        }
    }

    /**
     * Looks up the client from the current session on every call instead of caching it. Returns
     * null when there is no session, and needs mActivity to be set.
     */
    private RemoteMediaClient GetMediaClient()
    {
        RemoteMediaClient client = null;
        SessionManager sessionManager = CastContext.getSharedInstance(mActivity).getSessionManager();
        CastSession session = sessionManager.getCurrentCastSession();
        if(session != null)
        {
            client = session.getRemoteMediaClient();
        }
        return client;
    }

    /**
     * Prevents double registration by detaching any attached listeners before creating new ones.
     * It records the client so the listeners can be removed later.
     */
    private void ConnectMediaClientListeners()
    {
        Log.d(TAG, "ConnectMediaClientListeners");
        RemoteMediaClient remoteMediaClient = GetMediaClient();
        if(remoteMediaClient != null)
        {
            if (mMediaClientListener != null)
            {
                Log.d(TAG, "ConnectMediaClientListeners - disconnecting already connected listeners");
                DisconnectMediaClientListeners();
            }
            mMediaClientListener = new MediaClientListener();
            mProgressListener = new ProgressListener();
            remoteMediaClient.addListener(mMediaClientListener);
            // Progress updates arrive at most every 1000 milliseconds and feed mMediaProgress.
            remoteMediaClient.addProgressListener(mProgressListener, 1000);
            mRemoteMediaClient = remoteMediaClient;
        }
        else
        {
            Log.d(TAG, "ConnectMediaClientListeners - remote media client is null; can't connect");
        }
    }

    /**
     * Removes the listeners from the current session's client if one exists, and otherwise from
     * the saved client. The listener fields are cleared even when neither client is available.
     */
    private void DisconnectMediaClientListeners()
    {
        Log.d(TAG, "DisconnectMediaClientListeners");
        if(mMediaClientListener != null)
        {
            RemoteMediaClient remoteMediaClient = GetMediaClient();
            if (remoteMediaClient != null)
            {
                remoteMediaClient.removeListener(mMediaClientListener);
                remoteMediaClient.removeProgressListener(mProgressListener);
            }
            else if (mRemoteMediaClient!= null)
            {
                Log.d(TAG, "DisconnectMediaClientListeners - remote media client is null; disconnecting with saved client");
                mRemoteMediaClient.removeListener(mMediaClientListener);
                mRemoteMediaClient.removeProgressListener(mProgressListener);
                mRemoteMediaClient = null;
            }
            mMediaClientListener = null;
            mProgressListener = null;
        }
    }

    /**
     * Builds a MediaInfo from JSON. The required keys are contentId, streamType, contentType and
     * metadata, and metadata must hold metadataType, title, subtitle, seriesTitle, episode and
     * season. Optional keys are customData and a metadata images array. A missing required key or
     * unparsable text throws JSONException, and the method returns null.
     */
    private MediaInfo ConstructMediaInfo(final String mediaJson)
    {
        MediaInfo mediaInfo = null;
        try
        {
            JSONObject mediaInfoJSON = new JSONObject(mediaJson);

            String contentId = mediaInfoJSON.getString("contentId");
            int streamType = mediaInfoJSON.getInt("streamType");
            String contentType = mediaInfoJSON.getString("contentType");
            JSONObject metaDataJSON = mediaInfoJSON.getJSONObject("metadata");

            JSONObject jsonCustomData = null;
            // A missing or null customData leaves the custom data null; otherwise it is read as a
            // string and parsed again into an object.
            if(!mediaInfoJSON.isNull("customData")) {
                String customDataStr = mediaInfoJSON.getString("customData");
                jsonCustomData = new JSONObject(customDataStr);
            }

            MediaMetadata movieMetadata = new MediaMetadata(metaDataJSON.getInt("metadataType"));
            movieMetadata.putString(MediaMetadata.KEY_TITLE, metaDataJSON.getString("title"));
            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, metaDataJSON.getString("subtitle"));
            movieMetadata.putString(MediaMetadata.KEY_SERIES_TITLE, metaDataJSON.getString("seriesTitle"));
            movieMetadata.putInt(MediaMetadata.KEY_EPISODE_NUMBER, metaDataJSON.getInt("episode"));
            movieMetadata.putInt(MediaMetadata.KEY_SEASON_NUMBER, metaDataJSON.getInt("season"));

            // Each image entry needs url, width and height. For example, two entries add two
            // WebImages in array order, and one incomplete entry makes the whole result null.
            if(!metaDataJSON.isNull("images")) {
                JSONArray imagesJSON = metaDataJSON.getJSONArray("images");
                for (int i = 0; i < imagesJSON.length(); i++)
                {
                    JSONObject imageJSON = imagesJSON.getJSONObject(i);
                    movieMetadata.addImage(new WebImage(Uri.parse(imageJSON.getString("url")), imageJSON.getInt("width"), imageJSON.getInt("height")));
                }
            }

            // The stream duration is set to 0, and no media tracks or text track style are given.
            mediaInfo = new MediaInfo.Builder(contentId)
                    .setStreamType(streamType)
                    .setContentType(contentType)
                    .setMetadata(movieMetadata)
                    .setCustomData(jsonCustomData)
                    .setStreamDuration(0)
                    .setMediaTracks(null)
                    .setTextTrackStyle(null)
                    .build();
        }
        catch(JSONException e)
        {
            mediaInfo = null;
        }

        return mediaInfo;
    }

    /**
     * Keeps only the position; the duration is ignored.
     */
    public class ProgressListener implements RemoteMediaClient.ProgressListener
    {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs)
        {
            // Overwrites the cached position that _GetStreamPosition returns.
            mMediaProgress = progressMs;
        }
    }

    /**
     * Forwards status and metadata changes to native and updates the cached position; the other
     * callbacks are ignored.
     */
    public class MediaClientListener implements RemoteMediaClient.Listener
    {
        @Override
        public void onStatusUpdated()
        {
            // Queries the current session's client rather than the one the listener was attached
            // to; native receives the status even when it is null.
            RemoteMediaClient remoteMediaClient = GetMediaClient();
            if(remoteMediaClient != null)
            {
                MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                if(mediaStatus != null)
                {
                    mMediaProgress = mediaStatus.getStreamPosition();
                }
                nativeMediaStatusUpdated(mNativePointer, mediaStatus);
            }
        }

        @Override
        public void onMetadataUpdated()
        {
            RemoteMediaClient remoteMediaClient = GetMediaClient();
            if(remoteMediaClient != null)
            {
                MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                if(mediaStatus != null)
                {
                    mMediaProgress = mediaStatus.getStreamPosition();
                }
                nativeMediaStatusUpdated(mNativePointer, mediaStatus);
            }
        }

        @Override
        public void onQueueStatusUpdated() {}

        @Override
        public void onPreloadStatusUpdated() {}

        @Override
        public void onSendingRemoteMediaRequest()
        {

        }

        @Override
        public void onAdBreakStatusUpdated()
        {

        }
    };

    /**
     * A new instance is created by each ConnectCastApi call and tied to that API client.
     */
    public class CastListener extends Cast.Listener
    {
        /**
         * Reports the volume first. It then matches the listeners to the session state: they are
         * reattached when forced, attached when missing, and detached when the session is ending
         * or gone. Finally it pushes the status if there is one.
         */
        @Override
        public void onApplicationStatusChanged()
        {
            Log.d(TAG, "onApplicationStatusChanged");

            SessionManager sessionManager = CastContext.getSharedInstance(mActivity).getSessionManager();
            CastSession session = sessionManager.getCurrentCastSession();
            if(session != null)
            {
                Log.d(TAG, "onApplicationStatusChanged - session is not null");

                try {
                    double vol = session.getVolume();
                    boolean muted = session.isMute();
                    nativeDeviceVolumeUpdated(mNativePointer, vol, muted);
                }
                catch (IllegalStateException e)
                {
                }

                // The listeners are kept only while the session is neither disconnecting nor
                // disconnected.
                if(!session.isDisconnecting() && !session.isDisconnected())
                {
                    if (mForceMediaClientListenerDisconnect && GetMediaClient() != null)
                    {
                        DisconnectMediaClientListeners();
                        ConnectMediaClientListeners();
                        mForceMediaClientListenerDisconnect = false;
                    }
                    // Listeners are not connected yet, so connect them
                    else if (mMediaClientListener == null)
                    {
                        ConnectMediaClientListeners();
                    }
                }
                else
                {
                    DisconnectMediaClientListeners();
                }
            }
            else
            {
                Log.d(TAG, "onApplicationStatusChanged - session is null");
                DisconnectMediaClientListeners();
            }

            // Unlike MediaClientListener, this pushes the status to native only when it is
            // non-null.
            RemoteMediaClient remoteMediaClient = GetMediaClient();
            if(remoteMediaClient != null)
            {
                MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                if (mediaStatus != null)
                {
                    mMediaProgress = mediaStatus.getStreamPosition();
                    nativeMediaStatusUpdated(mNativePointer, mediaStatus);
                }
            }
        }

        @Override
        public void onVolumeChanged()
        {
            SessionManager sessionManager = CastContext.getSharedInstance(mActivity).getSessionManager();
            CastSession session = sessionManager.getCurrentCastSession();
            if (session != null)
            {
                try {
                    double vol = session.getVolume();
                    boolean muted = session.isMute();
                    nativeDeviceVolumeUpdated(mNativePointer, vol, muted);
                }
                catch (IllegalStateException e)
                {
                }
            }
        }

        /**
         * Any disconnect of the receiver application, whatever its errorCode, ends the session and
         * drops the API client.
         */
        @Override
        public void onApplicationDisconnected(int errorCode)
        {
            _Disconnect();
        }
    };

    /**
     * The three provider events are handled the same way; route-level callbacks keep their default
     * behaviour.
     */
    public final class DiscoveryCallback extends MediaRouter.Callback
    {
        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider)
        {
            // Reads the routes from the activity's router instead of the router argument and sends
            // the full list each time.
            MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
            List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
            nativeDeviceListUpdated(mNativePointer, routes == null ? null : routes.toArray());
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider)
        {
            MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
            List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
            nativeDeviceListUpdated(mNativePointer, routes == null ? null : routes.toArray());
        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider)
        {
            MediaRouter mediaRouter = MediaRouter.getInstance(mActivity);
            List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
            nativeDeviceListUpdated(mNativePointer, routes == null ? null : routes.toArray());
        }
    }
}
