// Stand-in for Adobe TVSDK's MetadataNode: metadata values plus nested nodes by key. A value's
// byte array is its raw text.
package com.adobe.mediacore.metadata;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MetadataNode implements Metadata {
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, MetadataNode> nodes = new LinkedHashMap<>();

    @Override
    public void setValue(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String getValue(String key) {
        return values.get(key);
    }

    @Override
    public byte[] getByteArray(String key) {
        String value = values.get(key);
        return value != null ? value.getBytes(StandardCharsets.UTF_8) : null;
    }

    public void setNode(String key, MetadataNode node) {
        nodes.put(key, node);
    }

    public MetadataNode getNode(String key) {
        return nodes.get(key);
    }

    @Override
    public boolean containsKey(String key) {
        return values.containsKey(key) || nodes.containsKey(key);
    }

    @Override
    public Set<String> keySet() {
        Set<String> keys = new LinkedHashSet<>(values.keySet());
        keys.addAll(nodes.keySet());
        return keys;
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty() && nodes.isEmpty();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
