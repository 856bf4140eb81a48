/*
 * Exercises BrowserRelay, the local proxy that WebView is pointed at, against an in-process
 * EchoServer behind an UpstreamProxy that requires login u/p. Each test builds a relay on loopback
 * with ipinfo.io as its only check host, then speaks raw CONNECT to it over a socket. The tests
 * cover the token login (407 otherwise), the held state where only check hosts pass, closing
 * tunnels by host, mapping upstream refusals to short reason codes, and fetching bodies over plain
 * and TLS upstreams. Both servers are closed after each test.
 */
package app.bos404.io.browser

import app.bos404.io.host.EchoServer
import app.bos404.io.host.UpstreamProxy
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowserRelayTest {
    private val echo = EchoServer()
    /**
     * The upstream proxy records each CONNECT target in asked, and its refuse and refuseText
     * fields make it answer with an error.
     */
    private val proxy = UpstreamProxy(echo, false).apply { user = "u"; pass = "p" }

    @After
    fun close() {
        proxy.close()
        echo.close()
    }

    /**
     * Builds and starts a relay pointed at the upstream proxy by default; callers override the
     * login, TLS or port to provoke each refusal.
     */
    private fun relay(user: String = "u", pass: String = "p", tls: Boolean = false, port: Int = proxy.port()) =
        BrowserRelay(BrowserConfig("localhost", port, tls, user, pass, "127.0.0.1", "4", "", "", "", "", "en", false, true, "", "", "", 0L),
            InetAddress.getLoopbackAddress(), setOf("ipinfo.io")).apply { start() }

    /** Asks the relay for a tunnel with the login WebView gets from ChromeEngine.authorize; gives the socket and the answer's head. */
    private fun connect(relay: BrowserRelay, target: String, login: String? = "bos:" + relay.token): Pair<Socket, String> {
        // The 5 s read timeout makes a relay that never answers fail the test instead of hanging
        // it.
        val socket = Socket(InetAddress.getLoopbackAddress(), relay.port).apply { soTimeout = 5000 }
        val auth = login?.let { "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(it.toByteArray()) + "\r\n" }.orEmpty()
        socket.getOutputStream().write("CONNECT $target HTTP/1.1\r\nHost: $target\r\n$auth\r\n".toByteArray())
        val head = StringBuilder()
        // Reads one byte at a time up to the blank line, stopping at end of stream, so a relay
        // that closes without answering yields "".
        while (!head.endsWith("\r\n\r\n")) head.append(socket.getInputStream().read().takeIf { it >= 0 }?.toChar() ?: break)
        return socket to head.toString()
    }

    /**
     * End of stream or an IO error counts as closed; a read timeout means the tunnel is still
     * open.
     */
    private fun closed(socket: Socket) = try {
        socket.getInputStream().read() < 0
    } catch (e: SocketTimeoutException) {
        false
    } catch (e: IOException) {
        true
    }

    @Test
    fun tokenHoldAndDrops() {
        val relay = relay()
        // With no login the relay answers 407 and names its realm.
        assertTrue(connect(relay, "ipinfo.io:80", null).second.startsWith("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"${relay.realm}\""))
        // The token alone with an empty user part is refused as well.
        assertTrue(connect(relay, "ipinfo.io:80", ":" + relay.token).second.startsWith("HTTP/1.1 407"))
        // held: only the check hosts pass; others are closed without an answer
        assertEquals("", connect(relay, "dl.example:80").second)
        val (check, head) = connect(relay, "ipinfo.io:80")
        // The tunnel is set up through the upstream, and the echo server answers /ip with the
        // client's address, 127.0.0.1.
        assertEquals("HTTP/1.1 200 Connection established\r\n\r\n", head)
        check.getOutputStream().write("GET /ip HTTP/1.1\r\nHost: ipinfo.io\r\n\r\n".toByteArray())
        assertTrue(check.getInputStream().readBytes().decodeToString().endsWith("\r\n\r\n127.0.0.1\n"))
        assertEquals(listOf("ipinfo.io:80"), proxy.asked)

        // Once released, other hosts get tunnels too.
        relay.hold(false)
        val a = connect(relay, "ipinfo.io:80").first
        // The short timeout lets closed() report an open tunnel after 300 ms.
        val b = connect(relay, "dl.example:80").first.apply { soTimeout = 300 }
        // Dropping ipinfo.io closes only the tunnel to that host.
        relay.drop(setOf("ipinfo.io"))
        assertTrue(closed(a))
        assertTrue(!closed(b))
        // Holding again closes tunnels to hosts outside the check set.
        relay.hold(true)
        assertTrue(closed(b))
        relay.close()
    }

    @Test
    fun refusalReasons() {
        // A wrong password maps to "auth", and an empty user to "whitelist".
        assertEquals("auth", relay(pass = "wrong").refusal())
        assertEquals("whitelist", relay(user = "").refusal())
        val relay = relay()
        assertEquals("", relay.refusal())
        // Each upstream status, and for 403 its text, maps to one reason code; the text doubles as
        // the assertion message.
        for ((status, text, reason) in listOf(
            Triple(403, "This domain is blocked", "domain"), Triple(403, "Too many locations", "authlimit"),
            Triple(403, "Forbidden", "whitelist"), Triple(429, "", "limit"), Triple(503, "", "noproxy"), Triple(502, "", "upstream"),
        )) {
            proxy.refuse = status
            proxy.refuseText = text
            assertEquals(text, reason, relay.refusal())
        }
        // nothing listens on the upstream port
        assertEquals("network", relay(port = ServerSocket(0).use { it.localPort }).refusal())
    }

    @Test
    fun fetchBodies() {
        val relay = relay()
        fun body(url: String) = relay.fetch(URL(url), emptyMap()).body.readBytes().decodeToString()
        // A redirect chain of length 0 gives "done", chunked bodies are decoded, and a body cut
        // mid-stream raises IOException "cut short".
        assertEquals("done", body("http://dl.example/redirect/0"))
        assertEquals("hello, world", body("http://dl.example/chunked"))
        assertEquals("cut short", assertThrows(IOException::class.java) { body("http://dl.example/cut") }.message)
        // a TLS upstream with the same login, then TLS to the site inside the tunnel
        UpstreamProxy(echo, true).use { tls ->
            tls.user = "u"
            tls.pass = "p"
            // A TLS upstream with TLS to the site inside the tunnel; asked shows the CONNECT went
            // to port 443.
            val answer = relay(tls = true, port = tls.port()).fetch(URL("https://ipinfo.io/ip"), mapOf("Accept" to "*/*"))
            assertEquals(200, answer.status)
            assertEquals("127.0.0.1\n", answer.body.readBytes().decodeToString())
            assertEquals(listOf("ipinfo.io:443"), tls.asked)
        }
    }
}
