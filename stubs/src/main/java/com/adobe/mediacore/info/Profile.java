// Stand-in for Adobe TVSDK's Profile: an #EXT-X-STREAM-INF variant (BANDWIDTH, RESOLUTION,
// FRAME-RATE).
package com.adobe.mediacore.info;

public class Profile {
    private final long bitrate;
    private final int width;
    private final int height;
    private final float frameRate;

    public Profile(long bitrate, int width, int height, float frameRate) {
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public long getBitrate() { return bitrate; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public float getFrameRate() { return frameRate; }
}
