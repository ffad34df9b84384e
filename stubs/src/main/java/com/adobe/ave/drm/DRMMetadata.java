// Stand-in for Adobe AVE's DRMMetadata: the license server URL of a stream's key (#EXT-X-KEY URI).
package com.adobe.ave.drm;

public class DRMMetadata {
    private final String serverUrl;

    public DRMMetadata(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerURL() {
        return serverUrl;
    }
}
