// Stand-in for Adobe TVSDK's DRMMetadataInfo: the DRM metadata found in a stream.
package com.adobe.mediacore;

import com.adobe.ave.drm.DRMMetadata;

public class DRMMetadataInfo {
    private final DRMMetadata metadata;

    public DRMMetadataInfo(DRMMetadata metadata) {
        this.metadata = metadata;
    }

    public DRMMetadata getDRMMetadata() {
        return metadata;
    }
}
