package app.bos404.io.browser

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test

class NativeGuardTest {
    /**
     * The guard is permanent for its process, so it is tried in a JVM of its own (main below). That JVM
     * inherits this one's filter when an engine start ran here first, so "before" is compared with ours.
     */
    @Test
    fun datagramsFailWhileStreamsWork() {
        val child = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-cp", System.getProperty("java.class.path"), NativeGuardTest::class.java.name).redirectErrorStream(true).start()
        val out = child.inputStream.readBytes().decodeToString()
        assertEquals(out, 0, child.waitFor())
        assertEquals("udp before: ${udp()}\nguard: true\nudp on an older thread: refused\nudp: refused\ntcp: ok\n", out)
    }

    companion object {
        private fun udp() = try {
            DatagramSocket().use { it.send(DatagramPacket(ByteArray(1), 1, InetAddress.getLoopbackAddress(), 9)) }
            "sent"
        } catch (e: SocketException) {
            "refused"
        }

        @JvmStatic
        fun main(args: Array<String>) {
            println("udp before: " + udp())
            val go = CountDownLatch(1)
            var older = ""
            val waiting = thread { go.await(); older = udp() }
            println("guard: " + NativeGuard.INSTANCE.blockDatagrams())
            go.countDown()
            waiting.join()
            println("udp on an older thread: $older\nudp: " + udp())
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server -> Socket(server.inetAddress, server.localPort).use { println("tcp: ok") } }
        }
    }
}
