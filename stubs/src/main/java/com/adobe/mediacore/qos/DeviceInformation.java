// Stand-in for Adobe TVSDK's DeviceInformation: the device's build and display.
package com.adobe.mediacore.qos;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceInformation {
    private final DisplayMetrics display;

    DeviceInformation(Context context) {
        display = context.getResources().getDisplayMetrics();
    }

    public String getId() { return Build.ID; }

    public String getOS() { return "Android " + Build.VERSION.RELEASE; }

    public String getSDK() { return String.valueOf(Build.VERSION.SDK_INT); }

    public int getWidthPixels() { return display.widthPixels; }

    public int getHeightPixels() { return display.heightPixels; }
}
