/*
 * Both checks are static and keep no state: one reads only build fields, the other asks the given
 * context's UI mode and package features.
 */
package tv.milevex.youiengine;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Tells the device's form factor: a Fire TV, or any TV (television UI mode or leanback).
 */
public class CYIDeviceTypeBridge {
    public static boolean isFireTV() {
        // The manufacturer and the "AFT" model prefix must both match, and the null check keeps
        // startsWith from failing on a build with no model.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.startsWith("AFT");
    }

    public static boolean isDeviceTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Either signal is enough, and a missing UiModeManager falls through to the leanback
        // feature check rather than failing.
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
