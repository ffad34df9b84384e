/*
 * A broadcast receiver that reports connectivity changes to native code as a NetworkType ordinal.
 * _startNetworkStateListener registers it for CONNECTIVITY_ACTION. It also listens to the
 * activity's lifecycle, unregistering on pause and registering again on resume while the listener
 * is started. Each broadcast works out the type from the active network and passes it to the
 * native method. _cleanup unregisters, detaches from the lifecycle and drops the activity, after
 * which the other methods can no longer be used.
 */
package tv.milevex.youiengine.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import tv.milevex.youiengine.CYIActivity;

public class CYINetworkInformationBridge extends BroadcastReceiver
                                             implements CYIActivity.LifecycleListener
{
    private CYIActivity mActivity;
    /**
     * Once the native call throws an Error, such as UnsatisfiedLinkError, later broadcasts skip
     * it.
     */
    private boolean nativeMethodExists = true; // Cleared once calling the native method fails

    /**
     * The ordinal is what native code receives: NONE 0, WIFI 1, MOBILE 2, WIRED 3, OTHER 4, so
     * reordering changes the values.
     */
    static enum NetworkType
    {
        NONE,
        WIFI,
        MOBILE,
        WIRED,
        OTHER
    }

    private boolean bNetworkStateListenerStarted = false;
    private IntentFilter mNetworkStatusIntent = null;

    public CYINetworkInformationBridge(CYIActivity activity)
    {
        mNetworkStatusIntent = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mActivity = activity;
        mActivity.addLifecycleListener(this);
    }

    @Override
    public void onActivityResumed() {
        if (bNetworkStateListenerStarted)
            _startNetworkStateListener();
    }

    @Override
    public void onActivityPaused() {
        // The flag stays true, so the next resume registers again.
        if (bNetworkStateListenerStarted)
            mActivity.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (nativeMethodExists)
        {
            try
            {
                nativeNetworkStateEvent(_getNetworkType());
            }
            catch (Error error)
            {
                nativeMethodExists = false;
            }
        }
    }

    /**
     * True whenever the telephony feature exists; without it, true only if the connectivity
     * manager still reports a mobile NetworkInfo.
     */
    boolean _hasCellularNetworkSupport()
    {
        if (!mActivity.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY))
        {
            ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (null == ni)
                return false;
        }

        return true;
    }

    void _startNetworkStateListener()
    {
        mActivity.registerReceiver(this, mNetworkStatusIntent);
        bNetworkStateListenerStarted = true;
    }

    void _stopNetworkStateListener()
    {
        // unregisterReceiver throws IllegalArgumentException when not registered, for example when
        // stopping while the activity is paused, or stopping twice.
        try
        {
            mActivity.unregisterReceiver(this);
        }
        catch(IllegalArgumentException ex) {}
        bNetworkStateListenerStarted = false;
    }

    void _cleanup()
    {
        _stopNetworkStateListener();
        mActivity.removeLifecycleListener(this);
        mActivity = null;
    }

    /**
     * A network that is still connecting counts as up. For example, an active connecting
     * TYPE_WIMAX network gives WIFI, so 1 is returned.
     */
    int _getNetworkType()
    {
        NetworkType network = NetworkType.NONE;
        ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectivityManager != null)
        {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            {
                switch (activeNetwork.getType())
                {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        network = NetworkType.MOBILE;
                        break;
                    case ConnectivityManager.TYPE_WIMAX:
                    case ConnectivityManager.TYPE_WIFI:
                        network = NetworkType.WIFI;
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        network = NetworkType.WIRED;
                        break;
                    default:
                        network = NetworkType.OTHER;
                        break;
                }
            }
        }

        return network.ordinal();
    }

    private native void nativeNetworkStateEvent(int networkType);
}
