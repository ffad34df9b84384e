// Stand-in for Adobe TVSDK's PSDKConfig: the HLS tags whose lines become timed metadata, and the
// ad tags.
package com.adobe.mediacore;

import android.util.Log;

import java.util.Arrays;

public final class PSDKConfig {
    private static String[] subscribedTags;

    private PSDKConfig() {
    }

    public static void setSubscribedTags(String[] tags) {
        Log.i("TVSDK", "setSubscribedTags " + Arrays.toString(tags));
        subscribedTags = tags;
    }

    public static String[] getSubscribedTags() {
        return subscribedTags;
    }

    public static void setAdTags(String[] tags) {
        Log.i("TVSDK", "setAdTags " + Arrays.toString(tags));
    }
}
