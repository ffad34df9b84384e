/*
 * Runs CYISocketServer on a free local port and talks to it over real TCP sockets, with 5-second
 * connect and read timeouts. The tests expect each non-empty request line to be recorded as
 * nativeHandleRequest with the server's id, the socket and the line. They expect the client to
 * read back "OK " followed by that line. An empty line ends the connection without reaching the
 * engine, and after _stop the port comes to refuse connections within a bounded wait.
 */
package tv.milevex.youiengine.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class SocketServerTest {
    private static final String REQUEST = "CYISocketServer.nativeHandleRequest";

    @Before
    public void setUp() {
        Engine.reset();
    }

    /**
     * Binds an ephemeral port, reads its number and releases it, so the server can bind that port
     * next.
     */
    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /**
     * Connects over loopback with a 5-second connect timeout and a 5-second read timeout, so a
     * missing reply fails the test instead of hanging it.
     */
    private static Socket connect(int port) throws IOException {
        Socket client = new Socket();
        client.connect(new InetSocketAddress("127.0.0.1", port), 5000);
        client.setSoTimeout(5000);
        return client;
    }

    /**
     * Replies are read as US-ASCII lines.
     */
    private static BufferedReader reader(Socket client) throws IOException {
        return new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
    }

    @Test
    public void requestLinesReachEngineAndAnswersReachClient() throws Exception {
        int port = freePort();
        CYISocketServer server = new CYISocketServer(42L, port);
        server._start();
        try (Socket client = connect(port)) {
            BufferedReader in = reader(client);
            // Two requests sent in one write are split on the newlines and answered in order.
            client.getOutputStream().write("GET /a\nGET /b\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("OK GET /a", in.readLine());
            assertEquals("OK GET /b", in.readLine());
            List<String> requests = Engine.calls(REQUEST);
            assertEquals(2, requests.size());
            // The first recorded call starts with id 42 from the constructor, followed by the
            // socket's toString; the second ends with its request line.
            assertTrue(requests.get(0).startsWith(REQUEST + "(42, Socket["));
            assertTrue(requests.get(1).endsWith(", GET /b)"));
        } finally {
            server._stop();
        }
    }

    @Test
    public void emptyLineClosesConnectionAndStopClosesServer() throws Exception {
        int port = freePort();
        CYISocketServer server = new CYISocketServer(7L, port);
        server._start();
        try (Socket first = connect(port)) {
            // A lone newline is an empty line. readLine returning null shows the server closed
            // that connection.
            first.getOutputStream().write("\n".getBytes(StandardCharsets.UTF_8));
            assertNull(reader(first).readLine());
        }
        // The server still accepts a new client after the first one was closed.
        try (Socket second = connect(port)) {
            second.getOutputStream().write("next\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("OK next", reader(second).readLine());
        }
        // Only "next" reached the engine; the empty line did not.
        assertEquals(1, Engine.calls(REQUEST).size());

        server._stop();
        assertTrue(server.isClosed());
        // A connect that meets the accept still closing is closed unserved; within a bounded wait all are refused.
        boolean refused = false;
        // Up to 40 tries, spaced 50 ms apart only when a connect still succeeds, which is about
        // two seconds in all. Any connect that succeeds must read end of stream at once.
        for (int i = 0; i < 40 && !refused; i++) {
            try (Socket late = connect(port)) {
                assertEquals(-1, late.getInputStream().read());
                Thread.sleep(50);
            } catch (ConnectException e) {
                refused = true;
            }
        }
        assertTrue(refused);
        // No late connection reached the engine.
        assertEquals(1, Engine.calls(REQUEST).size());
    }
}
