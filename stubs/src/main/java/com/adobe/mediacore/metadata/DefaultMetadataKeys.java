// Stand-in for Adobe TVSDK's DefaultMetadataKeys: the keys of the ad settings in a resource's
// metadata and of an opportunity's custom ad parameters.
package com.adobe.mediacore.metadata;

public enum DefaultMetadataKeys {
    AUDITUDE_METADATA_KEY("auditude_metadata"), JSON_METADATA_KEY("json_metadata"), CUSTOM_PARAMETERS("custom_parameters");

    private final String value;

    DefaultMetadataKeys(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
