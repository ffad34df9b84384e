/*
 * Forwards analytics and configuration calls from the engine activity to the Adobe Mobile SDK's
 * static Config and Analytics classes, keeping no tracking state of its own. The constructor hands
 * the SDK the application context. The privacy getter and setter translate between the SDK enum
 * and plain ints. Each "WithData" variant turns parallel key and value arrays into a context-data
 * map through createMap, while the plain variants pass null for the context data.
 */
package tv.milevex.tvsdk.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import tv.milevex.youiengine.CYIActivity;

public class AdobeTvsdkAnalytics
{
    private static final String TAG = "AdobeTvsdkAnalytics";

    private CYIActivity mActivity = null;	
    private long mNativePointer;
    private Handler mMainHandler;
    private Context mContext;

    /**
     * The application context is passed to Config.setContext instead of the activity itself, so
     * the SDK's reference is not bound to one activity's lifetime.
     */
    public AdobeTvsdkAnalytics(CYIActivity activity, long nativePointer)
    {
        Log.d(TAG, "creating AdobeTvsdkAnalytics...");
        mActivity = activity;
        mNativePointer =  nativePointer;
        mMainHandler = new Handler(Looper.getMainLooper());
        mContext = mActivity.getApplicationContext();
        Config.setContext(mContext);
    }

    public void resume()
    {
        Log.i(TAG, "Resuming due to activity lifecycle change");
    }

    public void pause()
    {
        Log.i(TAG, "Pausing due to activity lifecycle change");
    }

    public String getVersion()
    {
        return Config.getVersion();
    }

    /**
     * Opt-in maps to 1, opt-out to 2 and every other status to 3; setPrivacyStatus below uses the
     * same numbers.
     */
    public int getPrivacyStatus()
    {
        MobilePrivacyStatus privacyStatus = Config.getPrivacyStatus();

        switch(privacyStatus)
        {
            case MOBILE_PRIVACY_STATUS_OPT_IN:
                return 1;
            case MOBILE_PRIVACY_STATUS_OPT_OUT:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Any value other than 1 or 2 sets the status to unknown, so 0, 3 or 99 all read back as 3.
     */
    public void setPrivacyStatus(int nStatus)
    {
        switch(nStatus)
        {
            case 1:
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
                break;
            case 2:
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
                break;
            default:
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
                break;
        }
    }

    public void trackLifetimeValueIncrease(float fIncreaseValueBy, String[] sKeys, String[] sValues)
    {
        HashMap<String, Object> contextData = createMap(sKeys, sValues);
        // Float.toString gives the decimal the engine passed, so 0.1f is sent as 0.1.
        Analytics.trackLifetimeValueIncrease(new BigDecimal(Float.toString(fIncreaseValueBy)), contextData);
    }

    /**
     * The SDK's BigDecimal is narrowed to float, so large or long-decimal lifetime values lose
     * precision on the way back to the engine.
     */
    public float getLifetimeValue()
    {
        return Config.getLifetimeValue().floatValue();
    }

    public String getUserIdentifier()
    {
        return Config.getUserIdentifier();
    }

    public void setUserIdentifier(String sUserIdentifier)
    {
        Config.setUserIdentifier(sUserIdentifier);
    }

    public boolean getDebugLogging()
    {
        return Config.getDebugLogging();
    }

    public void setDebugLogging(boolean bDebug)
    {
        Config.setDebugLogging(bDebug);
    }

    public void trackState(String sState)
    {
        Analytics.trackState(sState, null);
    }

    public void trackStateWithData(String sState, String[] sKeys, String[] sValues)
    {
        Map<String, Object> contextData = createMap(sKeys, sValues);
        Analytics.trackState(sState, contextData);
    }

    public void trackAction(String sAction)
    {
        Analytics.trackAction(sAction, null);
    }

    public void trackActionWithData(String sAction, String[] sKeys, String[] sValues)
    {
        Map<String, Object> contextData = createMap(sKeys, sValues);
        Analytics.trackAction(sAction, contextData);
    }

    public void trackTimedActionStart(String sAction)
    {
        Analytics.trackTimedActionStart(sAction, null);
    }

    public void trackTimedActionStartWithData(String sAction, String[] sKeys, String[] sValues)
    {
        Map<String, Object> contextData = createMap(sKeys, sValues);
        Analytics.trackTimedActionStart(sAction, contextData);
    }

    public void trackTimedActionUpdate(String sAction)
    {
        Analytics.trackTimedActionUpdate(sAction, null);
    }

    public void trackTimedActionUpdateWithData(String sAction, String[] sKeys, String[] sValues)
    {
        Map<String, Object> contextData = createMap(sKeys, sValues);
        Analytics.trackTimedActionUpdate(sAction, contextData);
    }

    public void trackTimedActionEnd(String sAction)
    {
        Analytics.trackTimedActionEnd(sAction, null);
    }

    public void keepLifecycleSessionAlive()
    {
    }

    /**
     * Pairs keys and values by index, so sValues must be at least as long as sKeys or an
     * ArrayIndexOutOfBoundsException is thrown, and any extra values are ignored. A repeated key
     * keeps its last value: keys {"a","a"} with values {"1","2"} give {a=2}. An empty sKeys yields
     * an empty map.
     */
    private HashMap<String, Object> createMap(String[] sKeys, String[] sValues)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < sKeys.length; ++i)
        {
            map.put(sKeys[i], sValues[i]);
        }
        return map;
    }
}
