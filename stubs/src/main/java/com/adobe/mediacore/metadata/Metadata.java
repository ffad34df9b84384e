// Stand-in for Adobe TVSDK's Metadata: string values by key.
package com.adobe.mediacore.metadata;

import java.util.Set;

public interface Metadata {
    void setValue(String key, String value);

    String getValue(String key);

    byte[] getByteArray(String key);

    boolean containsKey(String key);

    Set<String> keySet();

    boolean isEmpty();
}
