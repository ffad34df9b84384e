package tv.milevex.youiengine;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 *  A broadcast receiver that detects dream events that occur in Android.
 */
public class CYIDreamBroadcastReceiver extends BroadcastReceiver implements CYIActivity.LifecycleListener {

	private static final String LOG_TAG = "CYIDreamBroadcastReceiver";
	/**
	 * The dreaming start and stop intent actions exist only from API 17.
	 */
	private static final int VALID_API = Build.VERSION_CODES.JELLY_BEAN_MR1;

	private CYIActivity mActivity;
	private IntentFilter mDreamIntentFilter;


	/**
	 * Registers a listener on the activity that notifies when a DREAM status has changed.
	 *
	 * @param activity the CYIActivity to monitor for status changes.
	 */
	public static void registerDreamBroadcastReceiver(CYIActivity activity) {
		// Below API 17 no receiver is created, so the activity never gets dream callbacks.
		if (Build.VERSION.SDK_INT >= VALID_API) {
			CYIDreamBroadcastReceiver broadcastReceiver = new CYIDreamBroadcastReceiver(activity);
			// Registration is driven by the activity lifecycle rather than done here, so the
			// receiver is only registered between resume and pause.
			activity.addLifecycleListener(broadcastReceiver);
		} else {
			Log.i(LOG_TAG, "Only available on API > " + VALID_API + ". Current API:" + Build.VERSION.SDK_INT);
		}
	}

	/**
	 * Constructor for the broadcast receiver class.
	 * @param activity the activity for which this class should hook into to listen for state changes.
	 */
	@TargetApi(VALID_API)
	public CYIDreamBroadcastReceiver(CYIActivity activity) {
		mActivity = activity;

		mDreamIntentFilter = new IntentFilter(Intent.ACTION_DREAMING_STARTED);
		mDreamIntentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
	}

	@Override
	public void onActivityPaused() {
		// Pairs with the registration in onActivityResumed. Dream events are delivered only while
		// the activity is resumed.
		mActivity.unregisterReceiver(this);
	}

	@Override
	public void onActivityResumed() {
		mActivity.registerReceiver(this, mDreamIntentFilter);
	}

	@TargetApi(VALID_API)
	@Override
	/**
	 *  Callback from Android.
	 */
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals(Intent.ACTION_DREAMING_STARTED)) {
			mActivity.onDreamStarted();
		} else if (action.equals(Intent.ACTION_DREAMING_STOPPED)) {
			mActivity.onDreamStopped();
		} else {
			Log.w(LOG_TAG, "Received unexpected intent: " + action);
		}
	}
}
