// Stand-in for Adobe TVSDK's PlaybackInformation: what QOSProvider measured (times in ms, buffer
// length in s).
package com.adobe.mediacore.qos;

/**
 * getDroppedFrameCount always gives 0 here, while TVSDK's reports the frames its player dropped.
 */
public class PlaybackInformation {
    long bitrate;
    float frameRate;
    long timeToLoad;
    long timeToStart;
    long timeToFail;
    long emptyBufferCount;
    long bufferingTime;
    long bufferLength;

    public long getBitrate() { return bitrate; }

    public float getFrameRate() { return frameRate; }

    public long getTimeToLoad() { return timeToLoad; }

    public long getTimeToStart() { return timeToStart; }

    public long getTimeToFail() { return timeToFail; }

    public long getEmptyBufferCount() { return emptyBufferCount; }

    public long getBufferingTime() { return bufferingTime; }

    public long getBufferLength() { return bufferLength; }

    public long getDroppedFrameCount() { return 0; }
}
