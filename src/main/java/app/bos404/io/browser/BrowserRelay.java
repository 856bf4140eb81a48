/*
 * Runs a local HTTP proxy on an OS-chosen loopback port that clients must authenticate to with a
 * random Basic token, and forwards each request through the upstream proxy described by the
 * config, either as a CONNECT tunnel or as a rewritten plain request. Each accepted client is
 * served on a pooled daemon thread that reads the header block, checks credentials and the host
 * allowance, dials upstream, then copies bytes both ways until either side ends. While held, only
 * hosts in checkHosts may pass, and every live socket is mapped to its host so hold, drop and
 * close can cut it from other threads. refusal probes the upstream with a CONNECT to classify a
 * refusal, and fetch sends one GET through a tunnel and returns a streamed Answer. start must be
 * called after construction before any client is accepted.
 */
package app.bos404.io.browser;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import unnamed.CharsetsHolder;
import unnamed.CollectionsUtil;
import unnamed.IntrinsicsUtil;
import unnamed.ListOps;
import unnamed.NumberParsing;
import unnamed.RefusalListener;
import unnamed.StringOps;
import unnamed.TextUtil;

public final class BrowserRelay {
    public static final Companion HELPERS = new Companion();
    /**
     * Used both as the TCP connect timeout in dial and as the read timeout during the TLS
     * handshake in tls.
     */
    private static final int CONNECT_MS = 15000;
    private static final int FETCH_MS = 60000;
    // "\r\n\r\n" packed into an int: marks the end of a header block
    private static final int HEAD_END = 218762506;
    /**
     * Read timeout on a client socket while its header block arrives; serve clears it to zero once
     * relaying starts.
     */
    private static final int HEAD_MS = 60000;
    /**
     * read checks the size before writing each byte, so a header block may reach 65537 bytes
     * before read gives up with null.
     */
    private static final int MAX_HEAD = 65536;
    /**
     * Lowercased header names dropped from forwarded plain requests; login and a fresh
     * "Connection: close" are appended in their place.
     */
    private static final Set<String> HOP = CollectionsUtil.setOf(new String[]{"proxy-authorization", "proxy-connection", "connection", "keep-alive"});
    /**
     * Read timeout while waiting for the upstream's reply to a CONNECT.
     */
    private static final int TUNNEL_MS = 30000;
    private final BrowserConfig cfg;
    private final InetAddress address;
    /**
     * Hosts still allowed while held; refusal probes the first one.
     */
    private final Set<String> checkHosts;
    private final String realm;
    private final String token;
    /**
     * The exact Proxy-Authorization value a client must send: user "bos" with the random token.
     */
    private final String wanted;
    private final ServerSocket server;
    private final ExecutorService pool;
    /**
     * Maps each live client and upstream socket to the host it serves, "" until serve learns the
     * host, so drop and dropAll can shut them from any thread.
     */
    private final ConcurrentHashMap<Socket, String> sockets;
    /**
     * Volatile because serving threads read it while hold and close write it; it starts true, so
     * only checkHosts pass until hold(false).
     */
    private volatile boolean held;
    /**
     * Invoked on the serving thread after any failure in serve.
     */
    private RefusalListener onRefused;

    /**
     * Result of fetch: status code, header lines and a Body stream that owns the upstream socket,
     * so the caller must close the body to release it.
     */
    public static final class Answer {
        private final int status;
        private final List<String> fields;
        private final InputStream body;

        public Answer(int status, List<String> fields, InputStream body) {
            this.status = status;
            this.fields = fields;
            this.body = body;
        }

        public final int getStatus() {
            return this.status;
        }

        public final List<String> getFields() {
            return this.fields;
        }

        public final InputStream getBody() {
            return this.body;
        }

        public final String get(String name) {
            return BrowserRelay.HELPERS.field(this.fields, name);
        }
    }

    /**
     * Start line plus the non-empty header lines, as parsed by read.
     */
    public static final class Head {
        private final String line;
        private final List<String> fields;

        public Head(String line, List<String> fields) {
            this.line = line;
            this.fields = fields;
        }

        public final String getLine() {
            return this.line;
        }

        public final List<String> getFields() {
            return this.fields;
        }

        public final String get(String name) {
            return BrowserRelay.HELPERS.field(this.fields, name);
        }
    }

    /**
     * Carries a short reason code from tunnel or reason, such as "network", "auth" or "whitelist",
     * for refusal to return.
     */
    public static final class Refused extends IOException {
        private final String reason;

        public Refused(String reason) {
            super(reason);
            this.reason = reason;
        }

        public final String getReason() {
            return this.reason;
        }
    }

    /**
     * realm comes from 6 random bytes and token from 18, giving 8 and 24 unpadded base64
     * characters; any failure, such as an UnknownHostException, is rethrown unchanged.
     */
    public BrowserRelay(BrowserConfig browserConfig, InetAddress inetAddress, Set<String> checkHosts) throws UnknownHostException {
        try {
            this.cfg = browserConfig;
            this.address = inetAddress;
            this.checkHosts = checkHosts;
            this.realm = HELPERS.random(6);
            this.token = HELPERS.random(18);
            this.wanted = "Basic " + HELPERS.basic("bos", this.token);
            this.server = new ServerSocket(0, 128, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            this.pool = Executors.newCachedThreadPool(BrowserRelay::poolThread);
            this.sockets = new ConcurrentHashMap<>();
            this.held = true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final int getPort() {
        return this.server.getLocalPort();
    }

    public final String getRealm() {
        return this.realm;
    }

    public final String getToken() {
        return this.token;
    }

    public final RefusalListener getOnRefused() {
        return this.onRefused;
    }

    public final void setOnRefused(RefusalListener listener) {
        this.onRefused = listener;
    }

    public final void start() {
        this.pool.execute(this::acceptLoop);
    }

    /**
     * Holding shuts every tracked socket at once, so connections opened while unheld don't outlive
     * the switch; releasing only lifts the host check for later requests.
     */
    public final void hold(boolean state) {
        this.held = state;
        if (state) {
            dropAll();
        }
    }

    /**
     * Shut sockets are removed from the map by serve's finally block; a socket still mapped to ""
     * is cut only if checked contains "".
     */
    public final void drop(Set<String> checked) {
        for (Map.Entry<Socket, String> entry : this.sockets.entrySet()) {
            Socket key = entry.getKey();
            if (checked.contains(entry.getValue())) {
                HELPERS.shut(key);
            }
        }
    }

    /**
     * Returns "" when a CONNECT to the first check host on port 443 succeeds, the Refused reason
     * when the upstream refuses, and "network" for any other failure.
     */
    public final String refusal() {
        try {
            tunnel(ListOps.first(this.checkHosts), 443).close();
            return "";
        } catch (Refused e) {
            return e.getReason();
        } catch (Exception e) {
            return "network";
        }
    }

    /**
     * held is set before anything is shut so in-flight serve calls that reach isAllowed reject
     * hosts outside checkHosts; closing the server makes accept throw, which ends acceptLoop.
     */
    public final void close() {
        this.held = true;
        HELPERS.shut(this.server);
        dropAll();
        this.pool.shutdownNow();
    }

    /**
     * Each accepted socket gets its own pool task; if the pool rejects it, as after shutdownNow,
     * the socket is shut. Any accept failure ends the loop.
     */
    private final void acceptLoop() {
        while (!this.server.isClosed()) {
            try {
                Socket accepted = this.server.accept();
                try {
                    this.pool.execute(() -> serve(accepted));
                } catch (Exception e) {
                    HELPERS.shut(accepted);
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    public final void dropAll() {
        for (Socket socket : this.sockets.keySet()) {
            HELPERS.shut(socket);
        }
    }

    private final void serve(Socket client) {
        // If the target can't be parsed, host stays "" and isAllowed("") passes only when not held
        // or checkHosts contains "".
        String host = "";
        // Registered before the head is read so dropAll can cut a client that is still sending it.
        this.sockets.put(client, "");
        Socket upstream = null;
        try {
            client.setTcpNoDelay(true);
            client.setSoTimeout(HEAD_MS);
            BufferedInputStream input = new BufferedInputStream(client.getInputStream(), 16384);
            Head head = read(input);
            // null means the stream ended or the head grew too large; the finally block closes the
            // client without a reply.
            if (head == null) {
                return;
            }
            // Exact string comparison; a missing header yields null and fails.
            if (!IntrinsicsUtil.areEqual(head.get("Proxy-Authorization"), this.wanted)) {
                client.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"" + this.realm
                        + "\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(CharsetsHolder.TEXT));
                return;
            }
            boolean tunnel = StringOps.startsWith(head.getLine(), "CONNECT ", false);
            // The second part of the split request line is the target, host:port for CONNECT or an
            // absolute URL for a plain request.
            String target = ListOps.getOrNull(TextUtil.splitChars(head.getLine(), new char[0]), 1);
            if (target == null) {
                target = "";
            }
            if (tunnel) {
                // The last colon separates the port, so a bracketed IPv6 target keeps its brackets
                // in host.
                int colon = TextUtil.lastIndexOfColon(target);
                if (colon == -1) {
                    host = target;
                } else {
                    host = target.substring(0, colon);
                }
            } else {
                // A target that is not a valid URL leaves host "" without failing here.
                try {
                    URL url = new URL(target);
                    host = url.getHost();
                } catch (Exception e) {
                }
            }
            // A disallowed host gets no reply; the finally block just closes the client.
            if (!isAllowed(host)) {
                return;
            }
            this.sockets.put(client, host);
            InputStream source;
            if (tunnel) {
                int colon = TextUtil.lastIndexOfColon(target);
                // A target with no colon or an unparsable port falls back to 443.
                Integer port = NumberParsing.toIntOrNull(colon != -1 ? target.substring(colon + 1, target.length()) : target);
                upstream = tunnel(host, port == null ? 443 : port.intValue());
                this.sockets.put(upstream, host);
                // Checked again after dialing because hold may have changed during the connect;
                // the upstream is already registered, so dropAll also reaches it.
                if (!isAllowed(host)) {
                    return;
                }
                source = upstream.getInputStream();
                // The 200 goes out only after the upstream CONNECT succeeded; a refused tunnel
                // throws, and the catch block answers 502 instead.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(CharsetsHolder.TEXT));
            } else {
                upstream = dial();
                this.sockets.put(upstream, host);
                if (!isAllowed(host)) {
                    return;
                }
                // The original request line is forwarded unchanged, since the upstream is itself a
                // proxy.
                StringBuilder request = new StringBuilder(head.getLine()).append("\r\n");
                for (String field : head.getFields()) {
                    // The name is trimmed and lowercased before the HOP lookup, so "Connection:
                    // keep-alive" is dropped whatever its case.
                    String name = TextUtil.trim(TextUtil.substringBefore(field, ':')).toString().toLowerCase(Locale.ROOT);
                    if (!HOP.contains(name)) {
                        request.append(field).append("\r\n");
                    }
                }
                request.append(login()).append("Connection: close\r\n\r\n");
                OutputStream out = upstream.getOutputStream();
                out.write(request.toString().getBytes(CharsetsHolder.WIRE));
                out.flush();
                source = upstream.getInputStream();
            }
            Socket link = upstream;
            // Timeouts are cleared so idle but live relays aren't cut.
            link.setSoTimeout(0);
            client.setSoTimeout(0);
            OutputStream up = link.getOutputStream();
            // The client-to-upstream copy runs on a pool task and reads the same buffered stream
            // as read, so bytes buffered past the head are not lost; this thread copies upstream
            // to client.
            Future<?> pump = this.pool.submit(() -> pumpUpstream(this, input, up, tunnel, link));
            try {
                // When the upstream side ends, both sockets are shut and the other copy is
                // cancelled, which also unblocks it.
                pump(source, client.getOutputStream());
            } catch (Exception e) {
            }
            HELPERS.shut(client);
            HELPERS.shut(link);
            pump.cancel(true);
        } catch (Exception e) {
            try {
                // Sent on any failure, including after a tunnel was set up; a failed write is
                // ignored.
                client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(CharsetsHolder.TEXT));
            } catch (Exception ignored) {
            }
            RefusalListener listener = this.onRefused;
            if (listener != null) {
                listener.invoke();
            }
        } finally {
            // Runs on every path; shutting an already-closed socket is harmless because shut
            // swallows errors.
            HELPERS.shut(client);
            this.sockets.remove(client);
            if (upstream != null) {
                HELPERS.shut(upstream);
                this.sockets.remove(upstream);
            }
        }
    }

    /**
     * Reads one byte at a time so nothing past the blank line is consumed, leaving the rest on the
     * stream for the caller, which matters for the tunnel socket reused after its CONNECT reply.
     */
    private final Head read(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int recent = 0;
        while (true) {
            int next = stream.read();
            if (next < 0 || buffer.size() > MAX_HEAD) {
                return null;
            }
            buffer.write(next);
            // recent holds the last four bytes read, since older bytes shift out of the int, and
            // is compared with HEAD_END after each byte.
            recent = (recent << 8) | next;
            if (recent == HEAD_END) {
                break;
            }
        }
        // ISO-8859-1 maps each byte to one char, so any byte decodes without loss.
        String text = buffer.toString("ISO-8859-1");
        List<String> lines = TextUtil.split(text, new String[]{"\r\n"});
        String line = lines.get(0);
        List<String> tail = lines.subList(1, lines.size());
        List<String> fields = new ArrayList<>();
        // Empty lines are skipped, which drops the blank entries left by the final terminator.
        for (String element : tail) {
            if (element.length() > 0) {
                fields.add(element);
            }
        }
        return new Head(line, fields);
    }

    /**
     * Connects to the resolved address on the config port; when TLS is on, the certificate is
     * checked against the config host instead.
     */
    private final Socket dial() throws IOException {
        Socket socket = new Socket();
        socket.setTcpNoDelay(true);
        try {
            socket.connect(new InetSocketAddress(this.address, this.cfg.getPort()), CONNECT_MS);
            if (this.cfg.getTls()) {
                return tls(socket, this.cfg.getHost(), this.cfg.getPort());
            }
            return socket;
        } catch (Exception e) {
            HELPERS.shut(socket);
            throw e;
        }
    }

    private final SSLSocket tls(Socket socket, String host, int port) throws IOException {
        socket.setSoTimeout(CONNECT_MS);
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // autoClose is true, so closing the SSL socket also closes the plain one under it.
        SSLSocket ssl = (SSLSocket) factory.createSocket(socket, host, port, true);
        SSLParameters parameters = ssl.getSSLParameters();
        // "HTTPS" endpoint identification makes the handshake reject a certificate that doesn't
        // match host.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(parameters);
        ssl.startHandshake();
        return ssl;
    }

    private final String login() {
        // An empty user means no upstream credentials, so no header line is added.
        return this.cfg.getUser().length() == 0 ? "" : "Proxy-Authorization: Basic " + HELPERS.basic(this.cfg.getUser(), this.cfg.getPass()) + "\r\n";
    }

    /**
     * Returns a socket on which the upstream has answered 200 to CONNECT, with TUNNEL_MS still set
     * as its read timeout; serve and fetch replace it. Any other outcome closes the socket and
     * throws Refused.
     */
    private final Socket tunnel(String host, int port) throws Refused {
        Socket proxy;
        try {
            proxy = dial();
        } catch (Exception e) {
            throw new Refused("network");
        }
        try {
            proxy.setSoTimeout(TUNNEL_MS);
            // IPv6 literals need brackets in the CONNECT target
            String name = TextUtil.indexOf(host, ':', 2) >= 0 && !StringOps.startsWith(host, "[", false) ? "[" + host + "]" : host;
            String target = name + ":" + port;
            OutputStream out = proxy.getOutputStream();
            out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n" + login() + "\r\n").getBytes(CharsetsHolder.WIRE));
            out.flush();
            Head head = read(proxy.getInputStream());
            if (head == null) {
                throw new Refused("network");
            }
            // A missing or unparsable status stays 0 and maps to "upstream".
            int status = 0;
            String code = ListOps.getOrNull(TextUtil.splitChars(head.getLine(), new char[0]), 1);
            if (code != null) {
                Integer parsed = NumberParsing.toIntOrNull(code);
                if (parsed != null) {
                    status = parsed.intValue();
                }
            }
            if (status == 200) {
                return proxy;
            }
            // On 403 up to 256 bytes of the reply body are read so reason can tell the refusal
            // kinds apart.
            String words = status == 403 ? words(proxy.getInputStream()) : "";
            throw new Refused(reason(status, words));
        } catch (Refused e) {
            HELPERS.shut(proxy);
            throw e;
        } catch (Exception e) {
            HELPERS.shut(proxy);
            throw new Refused("network");
        }
    }

    private final String reason(int status, String detail) {
        switch (status) {
            case 407:
                // 407 with a configured user means the credentials were rejected; without one it
                // is reported as "whitelist".
                if (this.cfg.getUser().length() > 0) {
                    return "auth";
                }
                return "whitelist";
            case 429:
                return "limit";
            case 503:
                return "noproxy";
            case 403:
                if (TextUtil.containsText(detail, "domain", true)) {
                    return "domain";
                }
                if (TextUtil.containsText(detail, "too many locations", true)) {
                    return "authlimit";
                }
                return "whitelist";
            default:
                return "upstream";
        }
    }

    /**
     * A single read, so it may return only part of the body; any error gives "".
     */
    private final String words(InputStream stream) {
        try {
            byte[] buffer = new byte[256];
            int got = stream.read(buffer);
            if (got > 0) {
                return new String(buffer, 0, got, CharsetsHolder.WIRE);
            }
        } catch (Exception e) {
        }
        return "";
    }

    public final Answer fetch(URL url, Map<String, String> headers) throws IOException {
        Socket up;
        boolean https = IntrinsicsUtil.areEqual(url.getProtocol(), "https");
        int port = url.getPort() > 0 ? url.getPort() : https ? 443 : 80;
        String host = url.getHost();
        Socket socket = tunnel(host, port);
        try {
            if (https) {
                up = tls(socket, url.getHost(), port);
            } else {
                up = socket;
            }
            up.setSoTimeout(FETCH_MS);
            String path = url.getFile();
            String authority = url.getPort() > 0 ? url.getHost() + ":" + url.getPort() : url.getHost();
            // identity encoding keeps the body undecoded so Body can return it as sent.
            String request = "GET " + (path.length() == 0 ? "/" : path) + " HTTP/1.1\r\nHost: " + authority + "\r\nAccept-Encoding: identity\r\nConnection: close\r\n";
            StringBuilder out = new StringBuilder(request);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Headers with empty values are left out.
                if (header.getValue().length() > 0) {
                    out.append(header.getKey() + ": " + header.getValue() + "\r\n");
                }
            }
            out.append("\r\n");
            OutputStream output = up.getOutputStream();
            output.write(out.toString().getBytes(CharsetsHolder.WIRE));
            output.flush();
            BufferedInputStream source = new BufferedInputStream(up.getInputStream(), 32768);
            Head answer = read(source);
            if (answer == null) {
                throw new IOException("no answer");
            }
            String statusText = ListOps.getOrNull(TextUtil.splitChars(answer.getLine(), new char[0]), 1);
            Integer status = statusText == null ? null : NumberParsing.toIntOrNull(statusText);
            if (status == null) {
                throw new IOException("bad answer");
            }
            int code = status.intValue();
            String encoding = answer.get("Transfer-Encoding");
            boolean chunked = TextUtil.containsText(encoding == null ? "" : encoding, "chunked", true);
            List<String> fields = answer.getFields();
            // Long.MAX_VALUE tells Body to read until the connection closes; chunked uses -1 so
            // Body reads a size line first, and an unparsable Content-Length keeps Long.MAX_VALUE.
            long length = Long.MAX_VALUE;
            if (chunked) {
                length = -1;
            } else {
                String declared = answer.get("Content-Length");
                if (declared != null) {
                    Long parsed = NumberParsing.toLongOrNull(declared);
                    if (parsed != null) {
                        length = parsed.longValue();
                    }
                }
            }
            return new Answer(code, fields, new Body(source, length, chunked, up));
        } catch (Exception e) {
            // Shutting the tunnel socket also closes a TLS socket built on it.
            HELPERS.shut(socket);
            throw e;
        }
    }

    private final boolean isAllowed(String host) {
        // When held is false any host passes, including "".
        return !this.held || this.checkHosts.contains(host);
    }

    /**
     * Flushes after every read so interactive traffic is not delayed; returns at end of stream and
     * lets I/O errors propagate.
     */
    private final void pump(InputStream reads, OutputStream writes) throws IOException {
        byte[] buffer = new byte[32768];
        int n;
        do {
            n = reads.read(buffer);
            if (n < 0) {
                return;
            }
            writes.write(buffer, 0, n);
            writes.flush();
        } while (n >= 0);
    }

    /**
     * left is the bytes left in the current chunk or declared length, and -1 in chunked mode
     * before the first size line; exact is also true for chunked bodies, so left is decremented
     * there too.
     */
    public static final class Body extends InputStream {
        private final InputStream input;
        private final Socket socket;
        private final boolean chunked;
        private final boolean exact;
        private long left;
        private boolean ended;

        public Body(InputStream input, long length, boolean chunked, Socket socket) {
            this.input = input;
            this.left = length;
            this.chunked = chunked;
            this.socket = socket;
            this.exact = length != Long.MAX_VALUE;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (this.ended) {
                return -1;
            }
            if (length == 0) {
                return 0;
            }
            // Trace: with left at -1 no CRLF is skipped and a size line "1a;ext" gives 26; after
            // 26 bytes left is 0, so the next call skips the CRLF before reading the next size; a
            // non-hex size throws NumberFormatException.
            if (this.chunked && this.left <= 0) {
                // a finished chunk is followed by its CRLF before the next size line
                if (this.left == 0) {
                    line();
                }
                String size = TextUtil.trim(TextUtil.substringBefore(line(), ';')).toString();
                this.left = Long.parseLong(size, 16);
                if (this.left == 0) {
                    // A zero-size chunk ends the body; trailer lines after it are not read.
                    this.ended = true;
                    return -1;
                }
            }
            if (!this.chunked && this.left <= 0) {
                return -1;
            }
            // An unbounded body never decrements left, so this reads up to length bytes until the
            // stream ends.
            int got = this.input.read(buffer, offset, (int) Math.min(length, this.left));
            if (got < 0) {
                if (this.exact) {
                    // The stream ended before the declared length or chunk was complete.
                    throw new IOException("cut short");
                }
                this.ended = true;
                return -1;
            }
            if (this.exact) {
                this.left -= got;
            }
            return got;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking with 255 keeps a byte of 0xFF from being mistaken for -1.
            return read(one, 0, 1) == 1 ? one[0] & 255 : -1;
        }

        @Override
        public void close() {
            try {
                // Closing the socket ends the underlying stream as well.
                this.socket.close();
            } catch (Exception e) {
            }
        }

        /**
         * Reads up to LF and trims the CR; more than 65 characters before LF is treated as a
         * malformed chunk line.
         */
        private final String line() throws IOException {
            StringBuilder builder = new StringBuilder();
            while (true) {
                int next = this.input.read();
                if (next < 0) {
                    throw new IOException("cut short");
                }
                if (next == 10) {
                    return TextUtil.trim(builder.toString()).toString();
                }
                if (builder.length() > 64) {
                    break;
                }
                builder.append((char) next);
            }
            throw new IOException("bad chunk");
        }
    }

    private static Thread poolThread(Runnable r) {
        Thread thread = new Thread(r, "bos-relay");
        // Daemon threads don't keep the process alive.
        thread.setDaemon(true);
        return thread;
    }

    private static void pumpUpstream(BrowserRelay relay, InputStream input, OutputStream outputStream, boolean tunnel, Socket socket) {
        try {
            relay.pump(input, outputStream);
        } catch (Exception e) {
        } finally {
            // Only for tunnels does the end of client input shut the upstream; for plain requests
            // the upstream stays open so its response can still arrive.
            if (tunnel) {
                HELPERS.shut(socket);
            }
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the throwable propagates unchanged; the return type lets callers
        // write "throw rethrow(...)".
        throw (T) thrown;
    }

    /**
     * Stateless helpers shared through HELPERS.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Swallows close errors so cleanup paths can call it more than once.
         */
        private final void shut(Closeable socket) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }

        private final String random(int bytes) {
            byte[] random = new byte[bytes];
            // A fresh SecureRandom per call; URL-safe unpadded encoding keeps the value
            // header-friendly.
            new SecureRandom().nextBytes(random);
            return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }

        private final String basic(String user, String pass) {
            // Basic credentials as "user:pass" encoded without line wrapping.
            byte[] bytes = (user + ":" + pass).getBytes(CharsetsHolder.TEXT);
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }

        /**
         * Returns the trimmed value of the first field whose trimmed name matches
         * case-insensitively, e.g. "Content-Length:  12" gives "12"; null if none matches.
         */
        private final String field(List<String> fields, String name) {
            Iterator<String> it = fields.iterator();
            while (it.hasNext()) {
                String line = it.next();
                if (TextUtil.trim(TextUtil.substringBefore(line, ':')).toString().equalsIgnoreCase(name)) {
                    return TextUtil.trim(TextUtil.substringAfter(line, ':')).toString();
                }
            }
            return null;
        }
    }
}
