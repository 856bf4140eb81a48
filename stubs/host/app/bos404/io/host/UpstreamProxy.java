// Stand-in for the upstream proxy service the browser relay and the VPN core talk to (a server
// that can't be had here): an HTTP proxy on 127.0.0.1 with CONNECT and Basic login, plain or
// TLS, that can be told to refuse. Every target it is asked for goes to the local EchoServer it
// is given (port 443 to its TLS side, any other port to its plain side), never outside.
package app.bos404.io.host;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpstreamProxy implements Closeable {
    /** The login asked for; an empty user asks none. */
    public volatile String user = "";
    public volatile String pass = "";
    /** When nonzero, every request is answered with this status and refuseText as the body. */
    public volatile int refuse;
    public volatile String refuseText = "";
    /** The targets asked for, in order ("host:port" for CONNECT, the URL otherwise). */
    public final List<String> asked = new CopyOnWriteArrayList<>();
    private final EchoServer target;
    private final ServerSocket server;

    public UpstreamProxy(EchoServer target, boolean tls) throws IOException {
        this(target, tls, 0);
    }

    /** On this port of 127.0.0.1 (0: any free one). */
    public UpstreamProxy(EchoServer target, boolean tls, int port) throws IOException {
        this.target = target;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        this.server = tls ? EchoServer.tls().getServerSocketFactory().createServerSocket(port, 50, loopback) : new ServerSocket(port, 50, loopback);
        EchoServer.serve(server, this::relay);
    }

    public int port() {
        return server.getLocalPort();
    }

    private void relay(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        List<String> head = EchoServer.head(in);
        if (head == null || head.isEmpty()) {
            return;
        }
        String[] line = head.get(0).split(" ");
        asked.add(line[1]);
        String login = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
        if (!user.isEmpty() && !EchoServer.field(head, "Proxy-Authorization").equals(login)) {
            EchoServer.send(out, "407 Refused", "Proxy-Authenticate: Basic realm=\"upstream\"\r\n", "login needed");
            return;
        }
        if (refuse != 0) {
            EchoServer.send(out, refuse + " Refused", "", refuseText);
            return;
        }
        boolean connect = line[0].equals("CONNECT");
        int port = connect && line[1].endsWith(":443") ? target.tlsPort() : target.plainPort();
        try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream up = upstream.getOutputStream();
            if (connect) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } else {
                StringBuilder request = new StringBuilder();
                for (String field : head) {
                    if (!field.toLowerCase().startsWith("proxy-")) {
                        request.append(field).append("\r\n");
                    }
                }
                up.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            }
            EchoServer.daemon(() -> copy(in, up, upstream));
            copy(upstream.getInputStream(), out, client);
        }
    }

    /** Copies until either side ends, then closes the socket given. */
    private static void copy(InputStream from, OutputStream to, Socket end) {
        try (end) {
            byte[] buffer = new byte[16384];
            for (int n; (n = from.read(buffer)) >= 0; ) {
                to.write(buffer, 0, n);
                to.flush();
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
