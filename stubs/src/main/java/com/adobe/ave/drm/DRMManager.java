// Stand-in for Adobe AVE's DRMManager: logs the authentication token it is given for a license
// server and reports the operation complete.
package com.adobe.ave.drm;

import android.util.Log;

public class DRMManager {
    public void setAuthenticationToken(DRMMetadata metadata, String serverUrl, byte[] token,
                                       DRMOperationErrorCallback onError, DRMOperationCompleteCallback onComplete) {
        Log.i("TVSDK", "DRM setAuthenticationToken server=" + serverUrl + " token=" + new String(token));
        onComplete.OperationComplete();
    }
}
