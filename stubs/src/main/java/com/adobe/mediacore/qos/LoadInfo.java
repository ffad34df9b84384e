// Stand-in for Adobe TVSDK's LoadInfo: one download the player made (URL, bytes, ms taken).
package com.adobe.mediacore.qos;

public class LoadInfo {
    private final String url;
    private final long size;
    private final long downloadDuration;

    public LoadInfo(String url, long size, long downloadDuration) {
        this.url = url;
        this.size = size;
        this.downloadDuration = downloadDuration;
    }

    public long getDownloadDuration() { return downloadDuration; }

    @Override
    public String toString() {
        return url + " " + size + " bytes in " + downloadDuration + " ms";
    }
}
