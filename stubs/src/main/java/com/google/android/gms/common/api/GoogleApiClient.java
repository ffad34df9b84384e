// Stand-in for Play services' GoogleApiClient: connect() answers later on the main looper, as the
// service would, connecting through the added API (for Cast.API, to the current session's device).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class GoogleApiClient {
    private static final String TAG = "Cast";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final Api<Object> mApi;
    private final Object mOptions;
    private final Runnable mConnect = this::onConnect;
    private Runnable mDisconnector;

    private GoogleApiClient(Context context, Api<Object> api, Object options) {
        mContext = context;
        mApi = api;
        mOptions = options;
    }

    public void connect() {
        Log.i(TAG, "GoogleApiClient.connect " + mApi.mName);
        mHandler.removeCallbacks(mConnect);
        mHandler.post(mConnect);
    }

    private void onConnect() {
        if (mDisconnector == null) {
            mDisconnector = mApi.mConnector.connect(mContext, mOptions);
            Log.i(TAG, "GoogleApiClient " + (mDisconnector != null ? "connected" : "connection failed"));
        }
    }

    public boolean isConnected() {
        return mDisconnector != null;
    }

    public void disconnect() {
        Log.i(TAG, "GoogleApiClient.disconnect");
        mHandler.removeCallbacks(mConnect);
        if (mDisconnector != null) {
            mDisconnector.run();
            mDisconnector = null;
        }
    }

    public static final class Builder {
        private final Context mContext;
        private Api<Object> mApi;
        private Object mOptions;

        public Builder(Context context) {
            mContext = context;
        }

        @SuppressWarnings("unchecked")
        public <O> Builder addApi(Api<O> api, O options) {
            // Each call replaces the API and options before it, so only the last one added is
            // used; the real builder keeps every API added.
            mApi = (Api<Object>) (Api<?>) api;
            mOptions = options;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mApi, mOptions);
        }
    }
}
