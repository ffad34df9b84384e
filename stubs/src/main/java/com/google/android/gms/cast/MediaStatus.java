// Stand-in for the Cast SDK's MediaStatus: the device player's state at one moment.
package com.google.android.gms.cast;

import java.util.Arrays;

public final class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    /**
     * The Cast SDK also reports unknown (0) and buffering (4); this stub has only these three
     * states.
     */
    public static final int PLAYER_STATE_PAUSED = 3;

    private final MediaInfo mMediaInfo;
    private final int mPlayerState;
    private final long mStreamPosition;
    private final long[] mActiveTrackIds;

    public MediaStatus(MediaInfo mediaInfo, int playerState, long streamPosition, long[] activeTrackIds) {
        mMediaInfo = mediaInfo;
        mPlayerState = playerState;
        mStreamPosition = streamPosition;
        mActiveTrackIds = activeTrackIds;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public long getStreamPosition() {
        return mStreamPosition;
    }

    @Override
    public String toString() {
        return "state " + mPlayerState + " position " + mStreamPosition + " tracks " + Arrays.toString(mActiveTrackIds)
                + " media " + mMediaInfo;
    }
}
