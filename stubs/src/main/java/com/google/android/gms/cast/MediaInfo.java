// Stand-in for the Cast SDK's MediaInfo: what a RemoteMediaClient loads on the device.
package com.google.android.gms.cast;

import org.json.JSONObject;

import java.util.List;

public final class MediaInfo {
    private final String mContentId;
    private int mStreamType;
    private String mContentType;
    private MediaMetadata mMetadata;
    private JSONObject mCustomData;
    private long mStreamDuration;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public long getStreamDuration() {
        return mStreamDuration;
    }

    @Override
    public String toString() {
        return mContentId + " streamType " + mStreamType + " " + mContentType + " duration " + mStreamDuration
                + " metadata " + mMetadata + " customData " + mCustomData;
    }

    public static final class Builder {
        private final MediaInfo mInfo;

        /**
         * No check here; the Cast SDK's Builder throws IllegalArgumentException for a null or
         * empty content id.
         */
        public Builder(String contentId) {
            mInfo = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            mInfo.mStreamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mInfo.mCustomData = customData;
            return this;
        }

        public Builder setStreamDuration(long durationMs) {
            mInfo.mStreamDuration = durationMs;
            return this;
        }

        // The project declares no tracks and no text style (it passes null); the device finds the
        // stream's own.
        public Builder setMediaTracks(List<?> tracks) {
            // The list is dropped, where the Cast SDK's MediaInfo keeps the tracks it is given.
            return this;
        }

        public Builder setTextTrackStyle(Object style) {
            return this;
        }

        public MediaInfo build() {
            return mInfo;
        }
    }
}
