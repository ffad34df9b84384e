// Stand-in for the Cast SDK's CastMediaControlIntent: the default media receiver's application id.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

    private CastMediaControlIntent() {
    }
}
