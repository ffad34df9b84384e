// Stand-in for the Cast SDK's MediaMetadata: a metadata type, keyed values and images.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaMetadata {
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_SERIES_TITLE = "seriesTitle";
    public static final String KEY_EPISODE_NUMBER = "episode";
    public static final String KEY_SEASON_NUMBER = "season";

    private final int mType;
    private final Map<String, Object> mValues = new TreeMap<>();
    private final List<WebImage> mImages = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        mType = mediaType;
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    /**
     * Any key takes any value here; the Cast SDK throws IllegalArgumentException when a known key
     * gets the wrong type.
     */
    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public void addImage(WebImage image) {
        mImages.add(image);
    }

    @Override
    public String toString() {
        return "type " + mType + " " + mValues + " images " + mImages;
    }
}
