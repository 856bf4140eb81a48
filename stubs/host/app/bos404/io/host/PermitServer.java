// Stand-in for the app's API behind BrowserPermit (the paid-feature check, POST <apiUrl>/browser/open):
// a local HTTPS server on 127.0.0.1 that always refuses with 403. It is a licence check, so it
// has no setting that lets it say yes. Its key comes from the test data (host.p12).
package app.bos404.io.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class PermitServer implements Closeable {
    private final HttpsServer server;

    public PermitServer() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(EchoServer.tls()));
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"open\":false,\"error\":\"not allowed\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The apiUrl to configure: https://127.0.0.1:<port> */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
