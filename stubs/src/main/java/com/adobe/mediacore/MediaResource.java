// Stand-in for Adobe TVSDK's MediaResource: a media URL and the metadata that goes with it.
package com.adobe.mediacore;

import com.adobe.mediacore.metadata.Metadata;

public class MediaResource {
    private final String url;
    private final Metadata metadata;

    private MediaResource(String url, Metadata metadata) {
        this.url = url;
        this.metadata = metadata;
    }

    public static MediaResource createFromUrl(String url, Metadata metadata) {
        return new MediaResource(url, metadata);
    }

    public String getUrl() {
        return url;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
