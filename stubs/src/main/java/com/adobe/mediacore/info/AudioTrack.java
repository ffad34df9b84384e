// Stand-in for Adobe TVSDK's AudioTrack: an #EXT-X-MEDIA TYPE=AUDIO rendition.
package com.adobe.mediacore.info;

public class AudioTrack {
    private final String name;
    private final boolean isDefault;

    public AudioTrack(String name, boolean isDefault) {
        this.name = name;
        this.isDefault = isDefault;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
