// Stand-in for Adobe TVSDK's AuditudeSettings: the ad server request settings a resource carries.
package com.adobe.mediacore.metadata;

public class AuditudeSettings extends MetadataNode {
    private String zoneId;
    private String mediaId;
    private String defaultMediaId;
    private String domain;
    private String userAgent;
    private AdSignalingMode signalingMode;
    private boolean creativeRepackaging;
    private boolean fallbackOnInvalidCreative;
    private Metadata targetingParameters;
    private Metadata customParameters;

    public void setZoneId(String zoneId) { this.zoneId = zoneId; }

    public void setMediaId(String mediaId) { this.mediaId = mediaId; }

    public void setDefaultMediaId(String mediaId) { this.defaultMediaId = mediaId; }

    public void setDomain(String domain) { this.domain = domain; }

    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

    public void setSignalingMode(AdSignalingMode mode) { this.signalingMode = mode; }

    public void setCreativeRepackagingEnabled(boolean enabled) { this.creativeRepackaging = enabled; }

    public void setFallbackOnInvalidCreativeEnabled(boolean enabled) { this.fallbackOnInvalidCreative = enabled; }

    public void setTargetingParameters(Metadata parameters) { this.targetingParameters = parameters; }

    public void setCustomParameters(Metadata parameters) { this.customParameters = parameters; }

    public Metadata getCustomParameters() { return customParameters; }

    @Override
    public String toString() {
        return "zone=" + zoneId + " mediaId=" + mediaId + " defaultMediaId=" + defaultMediaId + " domain=" + domain
                + " userAgent=" + userAgent + " signaling=" + signalingMode + " crs=" + creativeRepackaging
                + " failover=" + fallbackOnInvalidCreative + " targeting=" + targetingParameters;
    }
}
