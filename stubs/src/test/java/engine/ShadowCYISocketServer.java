// Engine stand-in: answers CYISocketServer's native methods as the engine would (see Engine).
package engine;

import java.io.IOException;
import java.net.Socket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import tv.milevex.youiengine.network.CYISocketServer;

/**
 * Replies at once through _sendResponse with Engine.socketResponse; IOException becomes
 * RuntimeException.
 */
@Implements(CYISocketServer.class)
public class ShadowCYISocketServer {
    @RealObject
    private CYISocketServer server;

    @Implementation
    protected void nativeHandleRequest(long pNativePointer, Object client, String request) {
        Engine.log("CYISocketServer.nativeHandleRequest", pNativePointer, client, request);
        try {
            server._sendResponse((Socket) client, Engine.socketResponse.apply(request));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
