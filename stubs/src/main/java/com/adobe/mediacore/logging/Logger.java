// Stand-in for Adobe TVSDK's Logger: writes to android.util.Log under the tag of each call.
package com.adobe.mediacore.logging;

import android.util.Log;

public class Logger {
    public void d(String tag, String message) { Log.d(tag, message); }

    public void i(String tag, String message) { Log.i(tag, message); }

    public void w(String tag, String message) { Log.w(tag, message); }

    public void e(String tag, String message) { Log.e(tag, message); }
}
