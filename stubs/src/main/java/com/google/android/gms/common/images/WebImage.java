// Stand-in for Play services' WebImage: an image URL and its size.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri mUrl;
    private final int mWidth;
    private final int mHeight;

    public WebImage(Uri url, int width, int height) {
        mUrl = url;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public String toString() {
        return mUrl + " " + mWidth + "x" + mHeight;
    }
}
