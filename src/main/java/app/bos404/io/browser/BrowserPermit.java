/*
 * Sends an empty POST to the configured API URL plus "/browser/open" and returns the HTTP status
 * code. ask picks the path: with no API address configured it uses an HttpsURLConnection;
 * otherwise it writes an HTTP/1.1 request by hand over a TLS socket connected to that address.
 * Both paths bypass any proxy and send the same headers from headers. Any exception turns into 0,
 * so callers must read 0 as "no status".
 */
package app.bos404.io.browser;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import unnamed.ValuePair;
import unnamed.CollectionUtil;
import unnamed.ResourceUtil;
import unnamed.CharsetsHolder;
import unnamed.TextUtil;
import unnamed.MapUtil;
import unnamed.NumberUtil;

public final class BrowserPermit {
    private static final int TIMEOUT_MS = 15000;
    public static final BrowserPermit INSTANCE = new BrowserPermit();

    private BrowserPermit() {
    }

    /**
     * Returns the server's status code, or 0 after logging any failure, such as a malformed URL,
     * DNS, timeout or TLS error.
     */
    public final int ask(BrowserConfig config) {
        try {
            URL url = new URL(config.getApiUrl() + "/browser/open");
            // An empty address means the URL host is resolved normally; a non-empty one pins the
            // connection to that address.
            if (config.getApiAddr().length() == 0) {
                return plain(url, config);
            }
            return direct(url, config);
        } catch (Exception e) {
            Log.w("BosBrowser", "permit: " + e);
            return 0;
        }
    }

    /**
     * The cast needs an https URL; any other scheme throws here, and ask then returns 0.
     */
    private final int plain(URL url, BrowserConfig cfg) throws IOException {
        URLConnection openConnection = url.openConnection(Proxy.NO_PROXY);
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) openConnection;
        httpsURLConnection.setRequestMethod("POST");
        httpsURLConnection.setConnectTimeout(15000);
        httpsURLConnection.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx status is returned as is rather than the target's
        // status.
        httpsURLConnection.setInstanceFollowRedirects(false);
        for (Map.Entry<String, String> entry : headers(cfg).entrySet()) {
            httpsURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        httpsURLConnection.setDoOutput(true);
        // The output stream is opened and handed straight to closeFinally with nothing written, so
        // the POST carries an empty body before getResponseCode sends the request.
        ResourceUtil.closeFinally(httpsURLConnection.getOutputStream(), null);
        int responseCode = httpsURLConnection.getResponseCode();
        httpsURLConnection.disconnect();
        return responseCode;
    }

    private final int direct(URL url, BrowserConfig cfg) throws IOException {
        int status = 0;
        Socket socket = new Socket(Proxy.NO_PROXY);
        // The TCP connection goes to the configured address on port 443 whatever port the URL
        // names, with a 15-second connect timeout.
        socket.connect(new InetSocketAddress(InetAddress.getByName(cfg.getApiAddr()), 443), 15000);
        try {
            socket.setSoTimeout(15000);
            SocketFactory factory = SSLSocketFactory.getDefault();
            SSLSocketFactory sSLSocketFactory = (SSLSocketFactory) factory;
            // TLS is layered over the connected socket using the URL host, not the address, as the
            // peer name.
            Socket createSocket = sSLSocketFactory.createSocket(socket, url.getHost(), 443, true);
            SSLSocket sSLSocket = (SSLSocket) createSocket;
            SSLParameters sSLParameters = sSLSocket.getSSLParameters();
            // With HTTPS endpoint identification the handshake checks the certificate against the
            // URL host, so pinning an address does not skip hostname checks.
            sSLParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sSLSocket.setSSLParameters(sSLParameters);
            sSLSocket.startHandshake();
            // Content-Length: 0 matches the empty body, and Connection: close asks the server to
            // end the connection after one response; only the status line is read.
            StringBuilder sb = new StringBuilder("POST " + url.getPath() + " HTTP/1.1\r\nHost: " + url.getHost() + "\r\nContent-Length: 0\r\nConnection: close\r\n");
            for (Map.Entry<String, String> entry : INSTANCE.headers(cfg).entrySet()) {
                sb.append(entry.getKey() + ": " + entry.getValue() + "\r\n");
            }
            OutputStream outputStream = sSLSocket.getOutputStream();
            String sb2 = sb.append("\r\n").toString();
            Charset charset = CharsetsHolder.textCharset;
            byte[] bytes = sb2.getBytes(charset);
            outputStream.write(bytes);
            outputStream.flush();
            InputStream inputStream = sSLSocket.getInputStream();
            String statusLine = new BufferedReader(new InputStreamReader(inputStream, charset), 8192).readLine();
            if (statusLine == null) {
                statusLine = "";
            }
            // The status line is split on spaces and the second token parsed, so "HTTP/1.1 403
            // Forbidden" gives 403. A missing line or non-numeric token leaves 0.
            String str2 = (String) CollectionUtil.getOrNull(TextUtil.split(statusLine, new char[]{' '}), 1);
            Integer code;
            if (str2 != null && (code = NumberUtil.toIntOrNull(str2)) != null) {
                status = code.intValue();
            }
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                // On failure the plain socket is closed with the error attached and the error
                // rethrown to ask.
                ResourceUtil.closeFinally(socket, th);
                throw th2;
            }
        }
        socket.close();
        return status;
    }

    private final Map<String, String> headers(BrowserConfig cfg) {
        // The same header set is used by both paths: JSON accept, the config's key and token, and
        // a fixed app User-Agent.
        return MapUtil.mapOf(new ValuePair[]{new ValuePair("Accept", "application/json"), new ValuePair("X-Bos404-App", cfg.getApiKey()), new ValuePair("X-App-Token", cfg.getApiToken()), new ValuePair("User-Agent", "bos404-app/1.0 (android)")});
    }
}
