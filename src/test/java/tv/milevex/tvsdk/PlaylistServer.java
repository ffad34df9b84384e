package tv.milevex.tvsdk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves HLS playlists on 127.0.0.1 for the TVSDK stand-in to read; unknown paths answer 404. */
public final class PlaylistServer implements AutoCloseable {
    /** One 10 s segment of a media playlist. */
    public static final String SEGMENT = "#EXTINF:10.0,\nsegment.ts";

    private final Map<String, String> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public PlaylistServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** Serves the body at the path and answers its URL. */
    public String put(String path, String body) {
        files.put(path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A media playlist of the given lines (SEGMENT for each 10 s), ended by #EXT-X-ENDLIST unless live. */
    public static String media(boolean live, String... lines) {
        return "#EXTM3U\n#EXT-X-TARGETDURATION:10\n" + String.join("\n", lines) + (live ? "\n" : "\n#EXT-X-ENDLIST\n");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
