package tv.milevex.youiengine.platform;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

public class CYIKeepScreenOnBridge {
	
    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the activity window, so the context must be an
     * Activity. The change is posted to the UI thread and may take effect after this returns.
     */
    public static void _keepDeviceScreenOn(boolean keepOn, Context context)
    {
        final Activity activity = (Activity)context;
        Runnable action;
        if (keepOn) {
            action = new Runnable() {
                @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void run() {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            };
        }
        else {
            action = new Runnable() {
                @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void run() {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            };
        }

        activity.runOnUiThread(action);
    }       
}
