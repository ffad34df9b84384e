// Stand-in for Adobe TVSDK's MediaPlayerItem: what the HLS playlist at the resource URL holds. The
// master playlist gives audio and caption renditions and profiles; the media playlist (the first
// variant's, or the URL's own) gives the duration (#EXTINF), live or not (#EXT-X-ENDLIST) and the
// DRM key (#EXT-X-KEY). Every line whose tag is subscribed becomes a timed metadata entry.
package com.adobe.mediacore;

import android.util.Log;

import com.adobe.mediacore.info.AudioTrack;
import com.adobe.mediacore.info.ClosedCaptionsTrack;
import com.adobe.mediacore.info.Profile;
import com.adobe.mediacore.metadata.MetadataNode;
import com.adobe.mediacore.metadata.TimedMetadata;
import com.adobe.mediacore.qos.LoadInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPlayerItem {
    private static final String ATTRIBUTE = "([A-Z0-9-]+)=(\"([^\"]*)\"|[^,]*)";
    private static final Pattern ATTRIBUTES = Pattern.compile(ATTRIBUTE + "(," + ATTRIBUTE + ")*");

    private final MediaResource resource;
    private boolean live = true;
    private long duration;
    private final List<AudioTrack> audioTracks = new ArrayList<>();
    private final List<ClosedCaptionsTrack> captionTracks = new ArrayList<>();
    private final List<Profile> profiles = new ArrayList<>();
    private final List<TimedMetadata> timedMetadata = new ArrayList<>();
    private final Set<String> drmServers = new LinkedHashSet<>();
    private AudioTrack selectedAudioTrack;
    private ClosedCaptionsTrack selectedCaptionsTrack;

    MediaPlayerItem(MediaResource resource) {
        this.resource = resource;
    }

    // Throws IOException when the playlist cannot be read, IllegalArgumentException when it is none.
    void load(String[] tags, Consumer<LoadInfo> loaded) throws IOException {
        Set<String> subscribed = new HashSet<>(tags != null ? Arrays.asList(tags) : new ArrayList<>());
        URL url = new URL(resource.getUrl());
        // Only the first variant listed in a master playlist is read, so the duration, live state,
        // keys and subscribed tags all come from that one media playlist, and playback never moves
        // to another profile; TVSDK's player instead switches among a stream's profiles adaptively
        // as bandwidth changes.
        URL variant = parse(read(url, loaded), url, subscribed);
        if (variant != null) {
            parse(read(variant, loaded), variant, subscribed);
        }
        for (AudioTrack track : audioTracks) {
            if (selectedAudioTrack == null || track.isDefault() && !selectedAudioTrack.isDefault()) {
                selectedAudioTrack = track;
            }
        }
    }

    private static String read(URL url, Consumer<LoadInfo> loaded) throws IOException {
        long start = System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            byte[] body;
            try (InputStream in = connection.getInputStream()) {
                body = in.readAllBytes();
            }
            long took = (System.nanoTime() - start) / 1000000;
            Log.i(DefaultMediaPlayer.TAG, "read " + url + " (" + body.length + " bytes, " + took + " ms)");
            loaded.accept(new LoadInfo(took));
            String text = new String(body, StandardCharsets.UTF_8);
            if (!text.startsWith("#EXTM3U")) {
                throw new IllegalArgumentException("not an HLS playlist: " + url);
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }

    // Returns the first variant's URL when this is a master playlist.
    private URL parse(String text, URL base, Set<String> subscribed) throws IOException {
        URL variant = null;
        boolean variantNext = false;
        for (String line : text.split("\\R")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (!line.startsWith("#")) {
                if (variantNext && variant == null) {
                    variant = new URL(base, line);
                }
                variantNext = false;
                continue;
            }
            int colon = line.indexOf(':');
            String tag = colon < 0 ? line : line.substring(0, colon);
            String value = colon < 0 ? "" : line.substring(colon + 1);
            Map<String, String> attributes = attributes(value);
            switch (tag) {
                case "#EXTINF":
                    duration += Math.round(Double.parseDouble(value.split(",")[0]) * 1000);
                    break;
                case "#EXT-X-ENDLIST":
                    live = false;
                    break;
                case "#EXT-X-MEDIA":
                    boolean isDefault = "YES".equals(attributes.get("DEFAULT"));
                    if ("AUDIO".equals(attributes.get("TYPE"))) {
                        audioTracks.add(new AudioTrack(attributes.get("NAME"), isDefault));
                    } else if ("CLOSED-CAPTIONS".equals(attributes.get("TYPE"))) {
                        captionTracks.add(new ClosedCaptionsTrack(attributes.get("NAME"), isDefault, attributes.get("INSTREAM-ID")));
                    }
                    break;
                case "#EXT-X-STREAM-INF":
                    String[] size = attributes.getOrDefault("RESOLUTION", "0x0").split("x");
                    profiles.add(new Profile(Long.parseLong(attributes.getOrDefault("BANDWIDTH", "0")), Integer.parseInt(size[0]),
                            Integer.parseInt(size[1]), Float.parseFloat(attributes.getOrDefault("FRAME-RATE", "0"))));
                    variantNext = true;
                    break;
                case "#EXT-X-KEY":
                    if (!"NONE".equals(attributes.get("METHOD")) && attributes.get("URI") != null) {
                        drmServers.add(attributes.get("URI"));
                    }
                    break;
                default:
                    break;
            }
            if (subscribed.contains(tag)) {
                MetadataNode metadata = new MetadataNode();
                attributes.forEach(metadata::setValue);
                timedMetadata.add(new TimedMetadata(TimedMetadata.Type.TAG, duration, timedMetadata.size(), tag, metadata));
            }
        }
        return variant;
    }

    // An attribute list gives its attributes (quotes removed); any other value is kept as DATA.
    private static Map<String, String> attributes(String value) {
        Map<String, String> attributes = new LinkedHashMap<>();
        if (ATTRIBUTES.matcher(value).matches()) {
            Matcher attribute = Pattern.compile(ATTRIBUTE).matcher(value);
            while (attribute.find()) {
                attributes.put(attribute.group(1), attribute.group(3) != null ? attribute.group(3) : attribute.group(2));
            }
        } else if (!value.isEmpty()) {
            attributes.put("DATA", value);
        }
        return attributes;
    }

    long getDuration() {
        return duration;
    }

    List<TimedMetadata> getTimedMetadata() {
        return timedMetadata;
    }

    Set<String> getDrmServers() {
        return drmServers;
    }

    public MediaResource getResource() {
        return resource;
    }

    public boolean isLive() {
        return live;
    }

    public List<Profile> getProfiles() {
        return profiles;
    }

    public List<AudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public AudioTrack getSelectedAudioTrack() {
        return selectedAudioTrack;
    }

    public boolean selectAudioTrack(AudioTrack track) {
        if (!audioTracks.contains(track)) {
            return false;
        }
        Log.i(DefaultMediaPlayer.TAG, "selectAudioTrack " + track.getName());
        selectedAudioTrack = track;
        return true;
    }

    public boolean hasClosedCaptions() {
        return !captionTracks.isEmpty();
    }

    public List<ClosedCaptionsTrack> getClosedCaptionsTracks() {
        return captionTracks;
    }

    public ClosedCaptionsTrack getSelectedClosedCaptionsTrack() {
        return selectedCaptionsTrack;
    }

    public boolean selectClosedCaptionsTrack(ClosedCaptionsTrack track) {
        if (!captionTracks.contains(track) || !track.isActive()) {
            return false;
        }
        Log.i(DefaultMediaPlayer.TAG, "selectClosedCaptionsTrack " + track.getName());
        selectedCaptionsTrack = track;
        return true;
    }
}
