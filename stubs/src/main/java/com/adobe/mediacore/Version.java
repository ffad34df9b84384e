// Stand-in for Adobe TVSDK's Version: the stand-in's own version.
package com.adobe.mediacore;

public final class Version {
    private Version() {
    }

    public static String getVersion() {
        return "1.0.0";
    }

    public static String getType() {
        return "stand-in";
    }
}
