/*
 * A line-based TCP server. A producer thread accepts connections and hands each one through a
 * SynchronousQueue to a single consumer thread. The consumer reads lines and passes each one, with
 * the native pointer, to nativeHandleRequest. The queue has no capacity, so the producer blocks
 * until the consumer is polling, and connections are served one at a time. Running means both
 * thread references are non-null. _stop clears them and closes the server socket, which makes
 * accept fail so the loops exit. _sendResponse writes bytes to a connection's output stream.
 */
package tv.milevex.youiengine.network;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class CYISocketServer extends ServerSocket {
    private class ConnectionProducerThread extends SocketServerThread {
        ConnectionProducerThread(CYISocketServer server) {
            super(server);
        }

        /**
         * Any accept failure, including the one caused by closing the server socket, returns null,
         * and run then rechecks isRunning.
         */
        private Socket getConnection() {
            Socket connection = null;
            try {
                connection = mServer.accept();
            }
            catch (IOException e) {
            }

            return connection;
        }

        /**
         * Retries put after an interrupt while the server runs; once the server has stopped, the
         * connection is closed.
         */
        private void putConnectionInQueue(Socket connection) {
            boolean bConnectionInQueue = false;
            while (!bConnectionInQueue && mServer.isRunning()) {
                try {
                    mServer.getSocketQueue().put(connection);
                    bConnectionInQueue = true;
                }
                catch (InterruptedException e) {
                }
            }

            if (!mServer.isRunning()) {
                mServer.close(connection);
            }
        }

        @Override
        public void run() {
            while (mServer.isRunning()) {
                Socket connection = getConnection();
                if (connection != null) {
                    putConnectionInQueue(connection);
                }
            }
        }
    }
    private class ConnectionConsumerThread extends SocketServerThread {
        ConnectionConsumerThread(CYISocketServer server) {
            super(server);
        }
        /**
         * The one-minute timeout lets an idle consumer recheck isRunning.
         */
        private Socket getConnection() {
            Socket connection = null;
            try {
                connection = mServer.getSocketQueue().poll(1, TimeUnit.MINUTES);
            }
            catch (InterruptedException e) {
            }

            if (!mServer.isRunning() && connection != null) {
                mServer.close(connection);
                connection = null;
            }

            return connection;
        }

        /**
         * Reads UTF-8 lines until end of stream or an I/O error. Closing the reader also closes
         * the socket's input stream, which closes the socket.
         */
        private void handleRequests(Socket connection) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String requestLine;
                do {
                    requestLine = bufferedReader.readLine();
                    if (requestLine != null) {
                        mServer.handleRequest(connection, requestLine);
                    }
                } while( requestLine != null );
            }
            catch (IOException e) {
            }
            if (bufferedReader != null) {
                mServer.close(bufferedReader);
            }
        }

        @Override
        public void run() {
            Socket connection = null;
            while (mServer.isRunning()) {
                connection = getConnection();
                if (connection != null) {
                    handleRequests(connection);
                }
            }
            // Closes the last connection taken, once the server has stopped.
            if (connection != null) {
                mServer.close(connection);
            }
        }

    }

    private abstract class SocketServerThread extends Thread {
        private boolean m_bRunning = true;
        protected CYISocketServer mServer;

        public SocketServerThread(CYISocketServer server) {
            mServer = server;
        }
    }

    /**
     * A zero-capacity handoff between the producer and consumer threads.
     */
    private SynchronousQueue<Socket> mSocketQueue = new SynchronousQueue<Socket>();
    private volatile ConnectionProducerThread mProducer = null;
    private volatile ConnectionConsumerThread mConsumer = null;
    private int m_nPort = 0;
    /**
     * An opaque handle passed back unchanged on every nativeHandleRequest call.
     */
    private long m_pNativePointer;


    public CYISocketServer(long pNativePointer, int nPort) throws IOException {
        // Creates an unbound socket; binding waits until _start.
        super();
        m_nPort = nPort;
        m_pNativePointer = pNativePointer;
    }

    public void close(Closeable closable) {
        try {
            closable.close();
        }
        catch (IOException e) {
        }
    }

    public SynchronousQueue<Socket> getSocketQueue() {
        return mSocketQueue;
    }

    /**
     * A blank line, or a line read after the server has stopped, closes the connection instead of
     * reaching native code, so the consumer's next read fails and it moves on.
     */
    public void handleRequest(Socket connection, String requestLine) {
        if (isRunning() && !requestLine.isEmpty()) {
            nativeHandleRequest(m_pNativePointer, connection, requestLine);
        }
        else {
            close(connection);
        }
    }

    public boolean isRunning() {
        return (mProducer != null && mConsumer != null);
    }

    public void _sendResponse(Socket connection, byte[] responseBytes) throws IOException {
            OutputStream out = connection.getOutputStream();
            out.write(responseBytes);
            out.flush();
    }

    public void _sendResponse(Socket connection, String response) throws IOException {
            // US-ASCII encoding turns any non-ASCII character into '?'.
            _sendResponse(connection, response.getBytes("US-ASCII"));
    }

    public void _start() throws IOException {
        // Must come before bind to take effect; a bind failure throws before any thread starts.
        setReuseAddress(true);
        bind(new InetSocketAddress(m_nPort));
        if (!isRunning()) {
            mProducer = new ConnectionProducerThread(this);
            mConsumer = new ConnectionConsumerThread(this);
            mProducer.start();
            mConsumer.start();
        }
    }

    /**
     * Clearing both references makes isRunning false for both threads, and close(this) unblocks
     * the producer's accept.
     */
    public void _stop() {
        if (isRunning()) {
            mProducer = null;
            mConsumer = null;
        }
        close(this);
    }

    public native void nativeHandleRequest(long pNativePointer, Object client, String request);
}
