// Stand-in for Adobe TVSDK's BufferControlParameters: initial and play buffer times in ms.
package com.adobe.mediacore;

public class BufferControlParameters {
    private final long initialBufferTime;
    private final long playBufferTime;

    private BufferControlParameters(long initialBufferTime, long playBufferTime) {
        this.initialBufferTime = initialBufferTime;
        this.playBufferTime = playBufferTime;
    }

    public static BufferControlParameters createDual(long initialBufferTime, long playBufferTime) {
        return new BufferControlParameters(initialBufferTime, playBufferTime);
    }

    public long getPlayBufferTime() {
        return playBufferTime;
    }

    @Override
    public String toString() {
        return "initial=" + initialBufferTime + " play=" + playBufferTime;
    }
}
