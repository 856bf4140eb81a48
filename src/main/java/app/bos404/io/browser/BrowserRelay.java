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
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.SocketFactory;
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
    private static final int CONNECT_MS = 15000;
    private static final int FETCH_MS = 60000;
    // "\r\n\r\n" packed into an int: marks the end of a header block
    private static final int HEAD_END = 218762506;
    private static final int HEAD_MS = 60000;
    private static final int MAX_HEAD = 65536;
    private static final Set<String> HOP = CollectionsUtil.setOf(new String[]{"proxy-authorization", "proxy-connection", "connection", "keep-alive"});
    private static final int TUNNEL_MS = 30000;
    private final BrowserConfig cfg;
    private final InetAddress address;
    private final Set<String> checkHosts;
    private final String realm;
    private final String token;
    private final String wanted;
    private final ServerSocket server;
    private final ExecutorService pool;
    private final ConcurrentHashMap<Socket, String> sockets;
    private volatile boolean held;
    private RefusalListener onRefused;

    public static final class Answer {
        private final int status;
        private final List<String> fields;
        private final InputStream body;

        public Answer(int i, List<String> list, InputStream inputStream) {
            this.status = i;
            this.fields = list;
            this.body = inputStream;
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

        public final String get(String str) {
            return BrowserRelay.HELPERS.field(this.fields, str);
        }
    }

    public static final class Head {
        private final String line;
        private final List<String> fields;

        public Head(String str, List<String> list) {
            this.line = str;
            this.fields = list;
        }

        public final String getLine() {
            return this.line;
        }

        public final List<String> getFields() {
            return this.fields;
        }

        public final String get(String str) {
            return BrowserRelay.HELPERS.field(this.fields, str);
        }
    }

    public static final class Refused extends IOException {
        private final String reason;

        public Refused(String str) {
            super(str);
            this.reason = str;
        }

        public final String getReason() {
            return this.reason;
        }
    }

    public BrowserRelay(BrowserConfig browserConfig, InetAddress inetAddress, Set<String> set) throws UnknownHostException {
        try {
            this.cfg = browserConfig;
            this.address = inetAddress;
            this.checkHosts = set;
            this.realm = "" + HELPERS.random(6);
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

    public final void hold(boolean state) {
        this.held = state;
        if (state) {
            dropAll();
        }
    }

    public final void drop(Set<String> checked) {
        for (Map.Entry<Socket, String> entry : this.sockets.entrySet()) {
            Socket key = entry.getKey();
            if (checked.contains(entry.getValue())) {
                HELPERS.shut(key);
            }
        }
    }

    public final String refusal() {
        try {
            tunnel((String) ListOps.first(this.checkHosts), 443).close();
            return "";
        } catch (Refused e) {
            return e.getReason();
        } catch (Exception e2) {
            return "network";
        }
    }

    public final void close() {
        this.held = true;
        HELPERS.shut(this.server);
        dropAll();
        this.pool.shutdownNow();
    }

    private final void acceptLoop() {
        while (!this.server.isClosed()) {
            try {
                Socket accepted = this.server.accept();
                try {
                    this.pool.execute(() -> serve(accepted));
                } catch (Exception e2) {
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
        String host = "";
        this.sockets.put(client, "");
        Socket upstream = null;
        try {
            client.setTcpNoDelay(true);
            client.setSoTimeout(60000);
            BufferedInputStream input = new BufferedInputStream(client.getInputStream(), 16384);
            Head head = read(input);
            if (head == null) {
                return;
            }
            if (!IntrinsicsUtil.areEqual(head.get("Proxy-Authorization"), this.wanted)) {
                OutputStream it = client.getOutputStream();
                byte[] bytes = ("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"" + this.realm
                        + "\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(CharsetsHolder.TEXT);
                it.write(bytes);
                return;
            }
            boolean tunnel = StringOps.startsWith(head.getLine(), "CONNECT ", false);
            String target = (String) ListOps.getOrNull(TextUtil.splitChars(head.getLine(), new char[0]), 1);
            if (target == null) {
                target = "";
            }
            if (tunnel) {
                int colon = TextUtil.lastIndexOfColon(target);
                if (colon == -1) {
                    host = target;
                } else {
                    host = target.substring(0, colon);
                }
            } else {
                try {
                    URL url = new URL(target);
                    host = url.getHost();
                } catch (Exception e) {
                }
            }
            if (!isAllowed(host)) {
                return;
            }
            this.sockets.put(client, host);
            InputStream source;
            if (tunnel) {
                int colon = TextUtil.lastIndexOfColon(target);
                Integer port = NumberParsing.toIntOrNull(colon != -1 ? target.substring(colon + 1, target.length()) : target);
                upstream = tunnel(host, port == null ? 443 : port.intValue());
                this.sockets.put(upstream, host);
                if (!isAllowed(host)) {
                    return;
                }
                source = upstream.getInputStream();
                OutputStream body = client.getOutputStream();
                byte[] bytes3 = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(CharsetsHolder.TEXT);
                body.write(bytes3);
            } else {
                upstream = dial();
                this.sockets.put(upstream, host);
                if (!isAllowed(host)) {
                    return;
                }
                StringBuilder out2 = new StringBuilder(head.getLine()).append("\r\n");
                for (String field : head.getFields()) {
                    Set<String> set = HOP;
                    String name = TextUtil.trim(TextUtil.substringBefore(field, ':')).toString().toLowerCase(Locale.ROOT);
                    if (!set.contains(name)) {
                        out2.append(field).append("\r\n");
                    }
                }
                StringBuilder append = out2.append(login()).append("Connection: close\r\n\r\n");
                OutputStream it3 = upstream.getOutputStream();
                byte[] bytes2 = append.toString().getBytes(CharsetsHolder.WIRE);
                it3.write(bytes2);
                it3.flush();
                source = upstream.getInputStream();
            }
            Socket link = upstream;
            link.setSoTimeout(0);
            client.setSoTimeout(0);
            OutputStream up = link.getOutputStream();
            Future<?> pump = this.pool.submit(() -> pumpUpstream(this, input, up, tunnel, link));
            try {
                OutputStream it6 = client.getOutputStream();
                pump(source, it6);
            } catch (Exception e) {
            }
            HELPERS.shut(client);
            HELPERS.shut(link);
            pump.cancel(true);
        } catch (Exception e3) {
            try {
                OutputStream it = client.getOutputStream();
                byte[] bytes = "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(CharsetsHolder.TEXT);
                it.write(bytes);
            } catch (Exception e) {
            }
            RefusalListener listener = this.onRefused;
            if (listener != null) {
                listener.invoke();
            }
        } finally {
            HELPERS.shut(client);
            this.sockets.remove(client);
            if (upstream != null) {
                HELPERS.shut(upstream);
                this.sockets.remove(upstream);
            }
        }
    }

    private final Head read(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int recent = 0;
        while (true) {
            int next = stream.read();
            if (next < 0 || buffer.size() > MAX_HEAD) {
                return null;
            }
            buffer.write(next);
            recent = (recent << 8) | next;
            if (recent == HEAD_END) {
                break;
            }
        }
        String text = buffer.toString("ISO-8859-1");
        List lines = TextUtil.split(text, new String[]{"\r\n"});
        String line = (String) lines.get(0);
        Iterable tail = lines.subList(1, lines.size());
        Collection fields = new ArrayList();
        for (Object element : tail) {
            String it = (String) element;
            if (it.length() > 0) {
                fields.add(element);
            }
        }
        return new Head(line, (List) fields);
    }

    private final Socket dial() throws IOException {
        Socket socket = new Socket();
        socket.setTcpNoDelay(true);
        try {
            socket.connect(new InetSocketAddress(this.address, this.cfg.getPort()), 15000);
            if (this.cfg.getTls()) {
                Socket it = tls(socket, this.cfg.getHost(), this.cfg.getPort());
                return it;
            }
            return socket;
        } catch (Exception e) {
            HELPERS.shut(socket);
            throw e;
        }
    }

    private final SSLSocket tls(Socket socket, String host, int port) throws IOException {
        socket.setSoTimeout(15000);
        SocketFactory factory = SSLSocketFactory.getDefault();
        Socket createSocket = ((SSLSocketFactory) factory).createSocket(socket, host, port, true);
        SSLSocket ssl = (SSLSocket) createSocket;
        SSLParameters parameters = ssl.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(parameters);
        ssl.startHandshake();
        return ssl;
    }

    private final String login() {
        return this.cfg.getUser().length() == 0 ? "" : "Proxy-Authorization: Basic " + HELPERS.basic(this.cfg.getUser(), this.cfg.getPass()) + "\r\n";
    }

    private final Socket tunnel(String str, int i) throws Refused {
        Socket serve;
        try {
            serve = dial();
        } catch (Exception e) {
            throw new Refused("network");
        }
        try {
            serve.setSoTimeout(TUNNEL_MS);
            // IPv6 literals need brackets in the CONNECT target
            String name = TextUtil.indexOf(str, ':', 2) >= 0 && !StringOps.startsWith(str, "[", false) ? "[" + str + "]" : str;
            String user = name + ":" + i;
            OutputStream it = serve.getOutputStream();
            byte[] bytes = ("CONNECT " + user + " HTTP/1.1\r\nHost: " + user + "\r\n" + login() + "\r\n").getBytes(CharsetsHolder.WIRE);
            it.write(bytes);
            it.flush();
            InputStream inputStream = serve.getInputStream();
            Head head = read(inputStream);
            if (head == null) {
                throw new Refused("network");
            }
            int status = 0;
            String str2 = (String) ListOps.getOrNull(TextUtil.splitChars(head.getLine(), new char[0]), 1);
            if (str2 != null) {
                Integer intOrNull = NumberParsing.toIntOrNull(str2);
                if (intOrNull != null) {
                    status = intOrNull.intValue();
                }
            }
            if (status == 200) {
                return serve;
            }
            String words = status == 403 ? words(serve.getInputStream()) : "";
            throw new Refused(reason(status, words));
        } catch (Refused e3) {
            HELPERS.shut(serve);
            throw e3;
        } catch (Exception e4) {
            HELPERS.shut(serve);
            throw new Refused("network");
        }
    }

    private final String reason(int status, String detail) {
        switch (status) {
            case 407:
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
        Socket direct;
        boolean https = IntrinsicsUtil.areEqual(url.getProtocol(), "https");
        int port = url.getPort() > 0 ? url.getPort() : https ? 443 : 80;
        String host = url.getHost();
        Socket socket = tunnel(host, port);
        try {
            if (https) {
                String host2 = url.getHost();
                direct = tls(socket, host2, port);
            } else {
                direct = socket;
            }
            Socket up = direct;
            up.setSoTimeout(FETCH_MS);
            String path = url.getFile();
            String host3 = url.getPort() > 0 ? url.getHost() + ":" + url.getPort() : url.getHost();
            String request = "GET " + (path.length() == 0 ? "/" : path) + " HTTP/1.1\r\nHost: " + host3 + "\r\nAccept-Encoding: identity\r\nConnection: close\r\n";
            StringBuilder out = new StringBuilder(request);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue().length() > 0) {
                    out.append(header.getKey() + ": " + header.getValue() + "\r\n");
                }
            }
            StringBuilder append = out.append("\r\n");
            OutputStream it = up.getOutputStream();
            byte[] bytes = append.toString().getBytes(CharsetsHolder.WIRE);
            it.write(bytes);
            it.flush();
            InputStream inputStream = up.getInputStream();
            BufferedInputStream source = new BufferedInputStream(inputStream, 32768);
            Head answer = read(source);
            if (answer == null) {
                throw new IOException("no answer");
            }
            String second = (String) ListOps.getOrNull(TextUtil.splitChars(answer.getLine(), new char[0]), 1);
            Integer status = second == null ? null : NumberParsing.toIntOrNull(second);
            if (status == null) {
                throw new IOException("bad answer");
            }
            int code = status.intValue();
            String encoding = answer.get("Transfer-Encoding");
            String str = encoding == null ? "" : encoding;
            boolean chunked = TextUtil.containsText(str, "chunked", true);
            List<String> fields = answer.getFields();
            long length = Long.MAX_VALUE;
            if (chunked) {
                length = -1;
            } else {
                String declared = answer.get("Content-Length");
                if (declared != null) {
                    Long l = NumberParsing.toLongOrNull(declared);
                    if (l != null) {
                        length = l.longValue();
                    }
                }
            }
            return new Answer(code, fields, new Body(source, length, chunked, up));
        } catch (Exception e) {
            HELPERS.shut(socket);
            throw e;
        }
    }

    private final boolean isAllowed(String host) {
        return !this.held || this.checkHosts.contains(host);
    }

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

    public static final class Body extends InputStream {
        private final InputStream input;
        private final Socket socket;
        private final boolean chunked;
        private final boolean exact;
        private long left;
        private boolean ended;

        public Body(InputStream inputStream, long j, boolean z, Socket socket) {
            this.input = inputStream;
            this.left = j;
            this.chunked = z;
            this.socket = socket;
            this.exact = j != Long.MAX_VALUE;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (this.ended) {
                return -1;
            }
            if (length == 0) {
                return 0;
            }
            if (this.chunked && this.left <= 0) {
                // a finished chunk is followed by its CRLF before the next size line
                if (this.left == 0) {
                    line();
                }
                String size = TextUtil.trim(TextUtil.substringBefore(line(), ';')).toString();
                this.left = Long.parseLong(size, 16);
                if (this.left == 0) {
                    this.ended = true;
                    return -1;
                }
            }
            if (!this.chunked && this.left <= 0) {
                return -1;
            }
            int got = this.input.read(buffer, offset, (int) Math.min(length, this.left));
            if (got < 0) {
                if (this.exact) {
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
            return read(one, 0, 1) == 1 ? one[0] & 255 : -1;
        }

        @Override
        public void close() {
            try {
                this.socket.close();
            } catch (Exception e) {
            }
        }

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
        thread.setDaemon(true);
        return thread;
    }

    private static void pumpUpstream(BrowserRelay relay, InputStream input, OutputStream outputStream, boolean tunnel, Socket socket) {
        try {
            relay.pump(input, outputStream);
        } catch (Exception e) {
        } finally {
            if (tunnel) {
                HELPERS.shut(socket);
            }
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        private final void shut(Closeable socket) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }

        private final String random(int bytes) {
            byte[] random = new byte[bytes];
            new SecureRandom().nextBytes(random);
            String encodeToString = Base64.encodeToString(random, 11);
            return encodeToString;
        }

        private final String basic(String user, String pass) {
            byte[] bytes = (user + ":" + pass).getBytes(CharsetsHolder.TEXT);
            String encodeToString = Base64.encodeToString(bytes, 2);
            return encodeToString;
        }

        private final String field(List<String> list, String name) {
            Iterator<String> it = list.iterator();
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
