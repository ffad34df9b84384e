// Stand-in for Adobe TVSDK's MediaPlayerNotification: an error or warning with a code, a
// description, metadata and the notification that caused it.
package com.adobe.mediacore;

import com.adobe.mediacore.metadata.Metadata;

public class MediaPlayerNotification {
    public enum ErrorCode {
        ITEM_LOAD_FAILED(3), NETWORK_ERROR(101), PLAYLIST_ERROR(102);

        private final long code;

        ErrorCode(long code) {
            this.code = code;
        }

        public long getCode() {
            return code;
        }
    }

    public enum Type { ERROR, WARNING }

    private final ErrorCode code;
    private final String description;
    private final Metadata metadata;
    private final MediaPlayerNotification inner;

    public MediaPlayerNotification(ErrorCode code, String description, Metadata metadata, MediaPlayerNotification inner) {
        this.code = code;
        this.description = description;
        this.metadata = metadata;
        this.inner = inner;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public MediaPlayerNotification getInnerNotification() {
        return inner;
    }

    @Override
    public String toString() {
        return "[" + code.getCode() + "] " + description + (inner != null ? " <- " + inner : "");
    }

    public static class Warning extends MediaPlayerNotification {
        public Warning(ErrorCode code, String description, Metadata metadata) {
            super(code, description, metadata, null);
        }

        public Type getType() {
            return Type.WARNING;
        }
    }
}
