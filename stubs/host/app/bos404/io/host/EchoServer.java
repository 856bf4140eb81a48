// Stand-in for the sites the browser engine asks (IP echo hosts such as ipinfo.io, the trace page,
// download hosts): a small HTTP server on 127.0.0.1, plain and TLS, that the upstream proxy
// stand-in sends every target to. Its TLS key and names come from the test data (host.p12).
package app.bos404.io.host;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class EchoServer implements Closeable {
    /** Host -> body answered (200) instead of the usual page, e.g. an HTML page on an IP echo host. */
    public final Map<String, String> bodies = new ConcurrentHashMap<>();
    /** One line per request: "host path cookie". */
    public final List<String> seen = new CopyOnWriteArrayList<>();
    private final ServerSocket plain;
    private final ServerSocket secure;

    public EchoServer() throws IOException {
        plain = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        secure = tls().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        serve(plain, this::answer);
        serve(secure, this::answer);
    }

    public int plainPort() {
        return plain.getLocalPort();
    }

    public int tlsPort() {
        return secure.getLocalPort();
    }

    /** The key and certificate of the test data, valid for localhost and the echo host names. */
    public static SSLContext tls() {
        try (InputStream in = EchoServer.class.getResourceAsStream("/host.p12")) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, "changeit".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    interface Handler {
        void handle(Socket socket) throws IOException;
    }

    /** Accepts on a daemon thread and handles each connection on its own daemon thread. */
    static void serve(ServerSocket server, Handler handler) {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> {
                        try (socket) {
                            handler.handle(socket);
                        } catch (IOException ignored) {
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    static void daemon(Runnable work) {
        Thread thread = new Thread(work, "host-stub");
        thread.setDaemon(true);
        thread.start();
    }

    /** The request line and header lines up to the blank line, or null at the end of the stream. */
    static List<String> head(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        List<String> lines = new ArrayList<>();
        for (int next; (next = in.read()) >= 0; ) {
            if (next != '\n') {
                line.write(next);
                continue;
            }
            String text = line.toString(StandardCharsets.ISO_8859_1).trim();
            line.reset();
            if (text.isEmpty()) {
                return lines;
            }
            lines.add(text);
        }
        return null;
    }

    static String field(List<String> head, String name) {
        for (String line : head) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    private void answer(Socket socket) throws IOException {
        List<String> head = head(new BufferedInputStream(socket.getInputStream()));
        if (head == null || head.isEmpty()) {
            return;
        }
        String host = field(head, "Host").replaceAll(":\\d+$", "");
        String path = head.get(0).split(" ")[1].replaceFirst("^https?://[^/]+", "");
        String cookie = field(head, "Cookie");
        seen.add(host + " " + path + " " + cookie);
        OutputStream out = socket.getOutputStream();
        String peer = socket.getInetAddress().getHostAddress();
        String body = bodies.get(host);
        if (body != null) {
            send(out, "200 OK", "", body);
        } else if (path.equals("/cdn-cgi/trace")) {
            send(out, "200 OK", "", "h=" + host + "\nip=" + peer + "\nuag=" + field(head, "User-Agent") + "\n");
        } else if (path.matches("/redirect/\\d+")) {
            int left = Integer.parseInt(path.substring(10));
            if (left == 0) {
                send(out, "200 OK", "", "done");
            } else {
                send(out, "302 Found", "Location: /redirect/" + (left - 1) + "\r\n", "");
            }
        } else if (path.equals("/away")) {
            send(out, "302 Found", "Location: http://cdn.example/cookie\r\n", "");
        } else if (path.equals("/cookie")) {
            send(out, "200 OK", "", cookie);
        } else if (path.equals("/chunked")) {
            out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n5;x=1\r\nhello\r\n7\r\n, world\r\n0\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.equals("/cut")) {
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\nConnection: close\r\n\r\nonly part".getBytes(StandardCharsets.ISO_8859_1));
        } else {
            // the IP echo hosts answer the address they see, which is the proxy's
            send(out, "200 OK", "", peer + "\n");
        }
        out.flush();
    }

    static void send(OutputStream out, String status, String fields, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length + "\r\n" + fields
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        plain.close();
        secure.close();
    }
}
