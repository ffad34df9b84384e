package tv.milevex.chromecast;

import android.app.Activity;

/**
 * This activity intercepts attempts to open the expanded controls and hands them to native code.
 */
public class ExpandedControlsActivity extends Activity
{
    @Override
    public void onStart()
    {
        super.onStart();
        // The activity finishes immediately, so native code shows the expanded controls instead.
        nativeShowExpandedControls();
        finish();
    }

    public native void nativeShowExpandedControls();

}
