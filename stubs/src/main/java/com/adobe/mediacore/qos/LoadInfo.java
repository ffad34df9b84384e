// Stand-in for Adobe TVSDK's LoadInfo: one download the player made, and the ms it took.
package com.adobe.mediacore.qos;

public class LoadInfo {
    private final long downloadDuration;

    public LoadInfo(long downloadDuration) {
        this.downloadDuration = downloadDuration;
    }

    public long getDownloadDuration() { return downloadDuration; }
}
