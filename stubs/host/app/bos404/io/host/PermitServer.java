// Stand-in for the app's API behind BrowserPermit (the paid-feature check, POST <apiUrl>/browser/open):
// a local HTTPS server on 127.0.0.1 that always refuses with 403. It is a licence check, so it
// has no setting that lets it say yes. Its key comes from the test data (host.p12).
package app.bos404.io.host;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public final class PermitServer implements Closeable {
    private final ServerSocket server;

    public PermitServer() throws IOException {
        this(0);
    }

    /** On this port of 127.0.0.1 (0: any free one). */
    public PermitServer(int port) throws IOException {
        server = EchoServer.tls().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        EchoServer.serve(server, socket -> {
            if (EchoServer.head(new BufferedInputStream(socket.getInputStream())) != null) {
                EchoServer.send(socket.getOutputStream(), "403 Forbidden", "", "{\"open\":false,\"error\":\"not allowed\"}");
            }
        });
    }

    /** The apiUrl to configure: https://127.0.0.1:<port> */
    public String url() {
        return "https://127.0.0.1:" + server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
