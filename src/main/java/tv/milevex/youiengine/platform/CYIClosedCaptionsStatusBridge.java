/*
 * Reports whether system closed captions are enabled, fetching CaptioningManager once on the UI
 * thread and caching it statically for later calls. The caller blocks on the runnable's monitor
 * until the UI thread has stored the manager and called notify.
 */
package tv.milevex.youiengine.platform;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.accessibility.CaptioningManager;

public class CYIClosedCaptionsStatusBridge {

    static CaptioningManager mCaptioningManager;

    @TargetApi (Build.VERSION_CODES.KITKAT)
    static boolean _getClosedCaptionsStatus(Context context)
    {
        final Activity activity = (Activity)context;

        if (mCaptioningManager == null) {
            Runnable initCaptionsService = new Runnable() {
                @Override
                public void run() {
                    mCaptioningManager = (CaptioningManager) activity.getSystemService(Context.CAPTIONING_SERVICE);

                    // Notify the waiting thread that it can stop waiting.
                    synchronized(this) {
                        notify();
                    }    
                }
            };

            // The lock is held while posting. On the UI thread the runnable runs at once,
            // re-enters the lock and sets the manager, so the loop never waits. From another
            // thread the runnable cannot notify until wait() releases the lock, so the wake-up is
            // not lost.
            synchronized(initCaptionsService) {
                activity.runOnUiThread(initCaptionsService);

                // runOnUiThread is asynchronous when called from another thread, so block
                // this thread until the CaptioningManager has been initialized.
                while (mCaptioningManager == null) {
                    try { initCaptionsService.wait(); }
                    catch (InterruptedException ignored) {}
                }
            }
        }

        return mCaptioningManager.isEnabled();
    }
}
