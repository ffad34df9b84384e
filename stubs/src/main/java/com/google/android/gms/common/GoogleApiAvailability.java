// Stand-in for Play services' GoogleApiAvailability: SUCCESS when the package
// com.google.android.gms is installed on the device, else SERVICE_MISSING.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        int result;
        try {
            // Only presence is checked; the real check also reports outdated or disabled Play
            // services.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            result = ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            result = ConnectionResult.SERVICE_MISSING;
        }
        Log.i("Cast", "isGooglePlayServicesAvailable: " + result);
        return result;
    }
}
