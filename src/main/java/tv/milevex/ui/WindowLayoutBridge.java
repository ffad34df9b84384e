/*
 * Switches the activity window between a layout that may extend past the screen decorations and
 * one inset by them, always on the UI thread.
 */
package tv.milevex.ui;

import android.view.WindowManager;

import tv.milevex.youiengine.CYIActivity;

public class WindowLayoutBridge
{
    static void setFullScreen(final CYIActivity activity, final boolean fullscreen)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Fullscreen drops the inset-decor flag before adding no-limits; the other branch
                // does the reverse, so exactly one of the two flags ends up set after either call.
                if(fullscreen)
                {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
                else{
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
                }
            }
        });

    }

}
