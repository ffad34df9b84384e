/*
 * Supplies device facts to native code: OS release, SDK level, model, and a UUID string built from
 * hashes of the Android ID and, when READ_PHONE_STATE is granted, the telephony device ID and SIM
 * serial.
 */
package tv.milevex.youiengine.platform;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

public class CYIDeviceUtility 
{
    private static final String LOG_TAG = "CYIDeviceUtility";
    
    static String _getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    static int _getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    static String _getDeviceModel() {
        return Build.MODEL;
    }

    static String _getDeviceUuid(Context context) {
        final TelephonyManager tm;

        final int res = context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);

        // Without the permission these stay empty, so only the Android ID varies the result.
        String tmDevice = "";
        String tmSerial = "";
        if (res == PackageManager.PERMISSION_GRANTED) {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Concatenating with "" turns a null result into the text "null" instead of failing at
            // hashCode.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
        }
        else {
            Log.e(LOG_TAG, "'READ_PHONE_STATE' permission is required to get the device UID.");
        }

        final String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // High 64 bits come from the Android ID hash; low bits merge the shifted device ID hash
        // with the serial hash, so equal inputs give the same string.
        final UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }
}
