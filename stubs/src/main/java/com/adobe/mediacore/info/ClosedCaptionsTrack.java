// Stand-in for Adobe TVSDK's ClosedCaptionsTrack: an #EXT-X-MEDIA TYPE=CLOSED-CAPTIONS rendition.
// It is active when it names the in-stream channel that carries it (INSTREAM-ID); the service
// type is 0 for a CEA-608 channel (CCn) and 1 for a CEA-708 service (SERVICEn).
package com.adobe.mediacore.info;

public class ClosedCaptionsTrack {
    private final String name;
    private final boolean isDefault;
    private final String instreamId;

    public ClosedCaptionsTrack(String name, boolean isDefault, String instreamId) {
        this.name = name;
        this.isDefault = isDefault;
        this.instreamId = instreamId;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isActive() {
        return instreamId != null && !instreamId.isEmpty();
    }

    public int getServiceType() {
        return instreamId != null && instreamId.startsWith("SERVICE") ? 1 : 0;
    }
}
