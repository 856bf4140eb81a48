/*
 * Exercises the VPN side end to end under Robolectric. Calls on the "bos404/vpn" channel save
 * settings and ask to connect or disconnect. The test plays the system by feeding every started
 * service intent to one BosVpnService, and it reads progress from VpnState, from notifications and
 * from the events the channel sends back. A local UpstreamProxy in front of an EchoServer gives
 * the tunnel a real proxy to reach, so the exit IP seen is the loopback address. VpnState is
 * global, so tearDown disconnects and waits for DISCONNECTED before closing both servers. Smaller
 * tests cover settings merging, ConnectionOwners and the package UidApps picks for a uid.
 */
package app.bos404.io

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import app.bos404.io.host.EchoServer
import app.bos404.io.host.TunDevice
import app.bos404.io.host.UpstreamProxy
import java.net.Inet6Address
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val app = RuntimeEnvironment.getApplication()
    private val echo = EchoServer()
    private val proxy = UpstreamProxy(echo, false)
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val events = mutableListOf<String>()
    private var service: ServiceController<BosVpnService>? = null
    /**
     * Left without its closing brace so callers can append more fields and then close it.
     */
    private val settings = """{"host":"127.0.0.1","port":${proxy.port()},"label":"Home","proto":"http""""

    @Before
    fun setUp() {
        // Points the property at the echo server's plain port before any connect runs.
        System.setProperty("vpncore.echo", "127.0.0.1:${echo.plainPort()}")
        ShadowVpnService.setPrepareResult(null) // consented before
        // Every event the channel pushes is kept in order for the state sequence checks.
        main.flutterEngine.dartExecutor.listen { events.add(it) }
    }

    @After
    fun tearDown() {
        // Order matters: the disconnect command must reach the service and the state settle before
        // the servers it uses are closed.
        call("disconnect")
        system()
        waitFor { VpnState.state == VpnState.DISCONNECTED }
        proxy.close()
        echo.close()
    }

    /** One call on the VPN channel; waits for its reply. */
    private fun call(method: String, args: String = ""): String {
        // The reply may come from another thread, so it is collected and polled for instead of
        // being returned directly.
        val replies = mutableListOf<String>()
        main.flutterEngine.dartExecutor.send("bos404/vpn", method, args) { replies.add(it) }
        waitFor { replies.isNotEmpty() }
        return replies[0]
    }

    /** Plays the system: runs the service commands the app started. */
    private fun system() {
        while (true) {
            // Drains every service start the app queued and returns once none is left.
            val intent = shadowOf(app).nextStartedService ?: return
            // The first intent builds and creates the service; later ones reuse that controller,
            // so one service instance sees every command.
            service = (service ?: Robolectric.buildService(BosVpnService::class.java, intent).create()).withIntent(intent).startCommand(0, 1)
        }
    }

    private fun connect(extra: String = "") {
        assertEquals("success true", call("save", "$settings$extra}"))
        assertEquals("success true", call("connect"))
        system()
        // connect only asks for the service; CONNECTED is set later, off the test thread.
        waitFor { VpnState.state == VpnState.CONNECTED }
    }

    /**
     * Gives "channel: title | text" for a posted notification, or null when none has that id.
     */
    private fun shown(id: Int): String? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
        ?.let { "${it.channelId}: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }

    @Test
    fun connectWithConsentReportsStateAndExitIpThenDisconnects() {
        // A non-null prepare result means consent is still needed, so connect must first show the
        // consent screen.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        // One of the two excluded packages is not installed; only the installed one reaches the
        // tunnel's disallowed list checked below.
        call("save", """$settings,"appsMode":"exclude","apps":["app.bos404.io","not.installed"],"expect":"203.0.113.7"}""")
        // listen answers with the current state right away.
        assertTrue(call("listen").startsWith("success {\"state\":\"disconnected\""))
        val replies = mutableListOf<String>()
        // Sent without waiting, because the reply comes only after the consent result arrives.
        main.flutterEngine.dartExecutor.send("bos404/vpn", "connect", "") { replies.add(it) }
        val ask = shadowOf(main).nextStartedActivityForResult
        assertEquals("consent", ask.intent.action)
        // Cleared before the result is delivered, so consent now counts as given.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null)
        // connect answers true as soon as consent is given, before any service command has run.
        assertEquals(listOf("success true"), replies)
        system()

        // Both notes are posted once the exit IP is known through the proxy.
        waitFor { shown(BosVpnService.NOTE)?.contains("exit IP") == true && shown(BosVpnService.IP_NOTE) != null }
        assertTrue(shown(BosVpnService.NOTE)!!.startsWith("bos404_vpn: Connected to Home, exit IP 127.0.0.1 | Down "))
        assertEquals("bos404_ip: The exit IP changed | Sites now see 127.0.0.1 instead of 203.0.113.7.", shown(BosVpnService.IP_NOTE))
        assertEquals(listOf("app.bos404.io"), TunDevice.config.disallowedApplications)
        assertTrue(call("state").startsWith("success {\"state\":\"connected\",\"host\":\"127.0.0.1\",\"port\":${proxy.port()}"))
        // Takes each event's state and drops repeats, so the sequence must be connecting then
        // connected with nothing else between.
        val states = events.map { Regex("\"state\":\"(\\w+)\"").find(it)!!.groupValues[1] }.distinct()
        assertEquals(listOf("connecting", "connected"), states)

        call("disconnect")
        system()
        waitFor { VpnState.state == VpnState.DISCONNECTED }
        assertEquals(null, shown(BosVpnService.NOTE))
        // Disconnecting also clears the stored wish to be connected.
        assertFalse(TunnelConfig.load(app).wanted)
        assertTrue(events.last().contains("\"state\":\"disconnected\""))
    }

    @Test
    fun refusedConsentOrDeadProxyDoNotConnect() {
        ShadowVpnService.setPrepareResult(Intent("consent"))
        call("save", "$settings}")
        val replies = mutableListOf<String>()
        main.flutterEngine.dartExecutor.send("bos404/vpn", "connect", "") { replies.add(it) }
        // A cancelled consent answers false and never stores the wish to connect.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("success false"), replies)
        assertFalse(TunnelConfig.load(app).wanted)

        ShadowVpnService.setPrepareResult(null)
        // Binding port 0 and closing the socket gives a port nothing listens on; the host from the
        // earlier save is kept.
        call("save", """{"port":${ServerSocket(0).use { it.localPort }}}""")
        call("connect")
        system()
        waitFor { shown(BosVpnService.NOTE)?.contains("could not start") == true }
        assertEquals(VpnState.ERROR, VpnState.state)
        // The error is passed as the assertion message so a failure shows it.
        assertTrue(VpnState.error, VpnState.error.startsWith("proxy 127.0.0.1:"))
        assertTrue(shown(BosVpnService.NOTE)!!.startsWith("bos404_vpn: The VPN could not start | proxy 127.0.0.1:"))
    }

    @Test
    fun exitCheckAnswersTheIpOrTheRefusal() {
        // The proxy now demands these credentials.
        proxy.user = "ann"
        proxy.pass = "secret"
        val proxySettings = """{"host":"127.0.0.1","port":${proxy.port()},"proto":"http","user":"ann""""
        // checkExit uses the settings it is given, not the saved ones.
        assertEquals("""success {"ok":true,"ip":"127.0.0.1"}""", call("checkExit", """$proxySettings,"pass":"secret"}"""))
        // A wrong password comes back as the proxy's 407 status line, with the slash escaped.
        assertEquals("""success {"ok":false,"error":"the proxy answered HTTP\/1.1 407 Refused"}""",
            call("checkExit", """$proxySettings,"pass":"wrong","family":"4"}"""))
    }

    @Test
    fun activityNamesTheAppsOwningConnections() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.maps"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.maps"; uid = 10077; nonLocalizedLabel = "Maps" }
        })
        // Ties uid 10077 to the installed package so connection rows can be named.
        shadowOf(app.packageManager).setPackagesForUid(10077, "com.example.maps")
        // Include mode limits the tunnel to the one listed app, and family "6" adds an IPv6
        // address; both are checked next.
        connect(""","appsMode":"include","apps":["com.example.maps"],"family":"6"""")
        assertEquals(listOf("com.example.maps"), TunDevice.config.allowedApplications)
        assertTrue(TunDevice.config.addresses.any { it.address is Inet6Address })
        // Starts from an empty activity list so only the two flows below count.
        call("clearActivity")
        TunDevice.send(10077, "tcp", "10.111.0.2:40000", "198.51.100.7:443")
        // The UDP flow to port 53 on the tunnel's address is reported as a "dns" row.
        TunDevice.send(10077, "udp", "10.111.0.2:40001", "10.111.0.1:53")
        // Rows are recorded asynchronously, so this polls until the dns row is there.
        waitFor { call("activity").contains("dns") }
        val rows = call("activity")
        assertTrue(rows, rows.contains(""""act":"connect","uid":10077,"from":"10.111.0.2:40000","to":"198.51.100.7:443","package":"com.example.maps","name":"Maps""""))
        assertTrue(rows, rows.contains(""""act":"dns","uid":10077"""))
    }

    @Test
    fun retriesWhileWantedAfterTheCoreStops() {
        connect()
        // Stopping the core while the connection is still wanted starts a retry, seen in the
        // state, the retrying flag and the notification.
        TunDevice.drop()
        waitFor { shown(BosVpnService.NOTE)?.contains("Connection lost") == true }
        assertEquals(VpnState.CONNECTING, VpnState.state)
        assertTrue(VpnState.retrying)
        assertEquals("bos404_vpn: Connection lost, reconnecting to Home | Tap to open the app", shown(BosVpnService.NOTE))
        waitFor { VpnState.state == VpnState.CONNECTED }
        assertFalse(VpnState.retrying)

        // Disconnecting ends the retries.
        TunDevice.drop()
        // Waits until a retry is under way so the disconnect lands in the middle of it.
        waitFor { VpnState.retrying }
        call("disconnect")
        system()
        waitFor { VpnState.state == VpnState.DISCONNECTED }
        // Gives a pending retry time to fire; the state must still be disconnected afterwards.
        Thread.sleep(1500)
        assertEquals(VpnState.DISCONNECTED, VpnState.state)
    }

    @Test
    fun saveKeepsWhatIsNotGiven() {
        // Without host and port the save answers false, yet the label is still stored, as the
        // final check shows.
        assertEquals("success false", call("save", """{"label":"x"}"""))
        assertEquals("success true", call("save", """{"host":"h","port":8080,"proto":"socks5","user":"u","pass":"p","apps":["a.b","c.d"],"family":"6"}"""))
        // Set directly to show that a later save leaves the flag as it is.
        TunnelConfig.setWanted(app, true)
        // An empty apps list replaces the earlier two, while every field not given keeps its
        // stored value.
        call("save", """{"appsMode":"exclude","apps":[],"expect":"1.2.3.4"}""")
        assertEquals(TunnelConfig("h", 8080, "x", "socks5", "u", "p", "exclude", listOf(), "6", "1.2.3.4", true), TunnelConfig.load(app))
    }

    @Test
    fun connectionOwnersAnswerMinusOneWhenUnknown() {
        val owners = ConnectionOwners(app)
        // A port of 70000 lies outside the 16-bit port range, and the owner comes back as -1.
        assertEquals(-1L, owners.owner(6, "10.111.0.2", 70000, "10.0.0.1", 80))
    }

    @Test
    fun uidAppsPrefersAnAppWithALauncher() {
        for (name in listOf("a.helper", "b.app")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = name.uppercase() }
            })
        }
        // Both packages share uid 10080, and neither has a launcher activity yet.
        shadowOf(app.packageManager).setPackagesForUid(10080, "a.helper", "b.app")
        val apps = UidApps(app.packageManager)
        // With no launcher among them, the first package listed for the uid is chosen.
        assertEquals(mapOf("package" to "a.helper", "name" to "A.HELPER"), apps.of(10080))
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("b.app"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "b.app"; name = "b.app.Main" } })
        // A fresh UidApps is built after b.app gains a launcher entry, and that package now wins.
        assertEquals(mapOf("package" to "b.app", "name" to "B.APP"), UidApps(app.packageManager).of(10080))
        // An unknown uid gives empty strings, not null or a missing key.
        assertEquals(mapOf("package" to "", "name" to ""), apps.of(-1))
    }
}
