package app.bos404.io

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.bos404.io.vpncore.Vpncore
import org.json.JSONArray
import unnamed.BinaryMessenger
import unnamed.Codecs
import unnamed.MethodChannel
import unnamed.MethodResult

/**
 * The UI's `bos404/vpn` channel: settings, connect and disconnect, the state and its changes, the
 * exit check of a proxy, and the core's connection activity with app names.
 */
class VpnChannel(private val activity: Activity, bus: BinaryMessenger) {
    private val channel = MethodChannel(bus, "bos404/vpn", Codecs.STANDARD)
    private val main = Handler(Looper.getMainLooper())
    private val apps = UidApps(activity.packageManager)
    private val events: (Map<String, Any>) -> Unit = { channel.invokeMethod("state", it) }
    /** The connect call waiting for the user's answer to the VPN consent screen. */
    private var consent: MethodResult? = null

    init {
        channel.setMethodCallHandler { call, result ->
            val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any>()
            when (call.method) {
                "save" -> result.success(save(args))
                "connect" -> connect(result)
                "disconnect" -> {
                    TunnelConfig.setWanted(activity, false)
                    activity.startService(Intent(activity, BosVpnService::class.java).setAction(BosVpnService.ACTION_DISCONNECT))
                    result.success(true)
                }
                "state" -> result.success(VpnState.snapshot())
                "listen" -> {
                    VpnState.addListener(events)
                    result.success(VpnState.snapshot())
                }
                "unlisten" -> {
                    VpnState.removeListener(events)
                    result.success(null)
                }
                "checkExit" -> checkExit(args, result)
                "activity" -> result.success(activity())
                "clearActivity" -> {
                    Vpncore.clearActivity()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /** Saves the settings given over the saved ones; answers whether they can connect. */
    private fun save(args: Map<*, *>): Boolean {
        val saved = TunnelConfig.load(activity)
        val config = TunnelConfig(
            host = args.text("host", saved.host),
            port = (args["port"] as? Number)?.toInt() ?: saved.port,
            label = args.text("label", saved.label),
            proto = args.text("proto", saved.proto),
            user = args.text("user", saved.user),
            pass = args.text("pass", saved.pass),
            appsMode = args.text("appsMode", saved.appsMode),
            apps = (args["apps"] as? List<*>)?.map { it.toString() } ?: saved.apps,
            family = args.text("family", saved.family),
            expect = args.text("expect", saved.expect),
            wanted = saved.wanted,
        )
        config.save(activity)
        return config.valid
    }

    /** Stops sending state changes (the activity is gone). */
    fun close() { VpnState.removeListener(events) }

    private fun connect(result: MethodResult) {
        // The VPN's notifications need their permission on Android 13+; the connect goes on meanwhile.
        MainActivity.askNotifications(activity)
        TunnelConfig.setWanted(activity, true)
        val ask = VpnService.prepare(activity)
        if (ask == null) return start(result)
        consent = result
        activity.startActivityForResult(ask, CONSENT)
    }

    /** The answer of the consent screen (from MainActivity.onActivityResult). */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        val waiting = consent
        if (requestCode != CONSENT || waiting == null) return
        consent = null
        if (resultCode == Activity.RESULT_OK) return start(waiting)
        TunnelConfig.setWanted(activity, false)
        waiting.success(false)
    }

    private fun start(result: MethodResult) {
        val intent = Intent(activity, BosVpnService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(intent) else activity.startService(intent)
        result.success(true)
    }

    /** Asks the proxy given (or the saved one) which exit IP sites see, off the main thread. */
    private fun checkExit(args: Map<*, *>, result: MethodResult) {
        val saved = TunnelConfig.load(activity)
        val host = args.text("host", saved.host)
        val port = (args["port"] as? Number)?.toLong() ?: saved.port.toLong()
        val user = args.text("user", saved.user)
        val pass = args.text("pass", saved.pass)
        val mode = BosVpnService.mode(args.text("proto", saved.proto))
        val family = args["family"]?.toString()
        Thread {
            val answer = if (family == null) Vpncore.checkExit(host, port, 0, user, pass, mode)
            else Vpncore.checkExitFamily(host, port, 0, user, pass, mode, family)
            val reply = if (answer.startsWith("error")) mapOf("ok" to false, "error" to answer.removePrefix("error: "))
            else mapOf("ok" to true, "ip" to answer)
            main.post { result.success(reply) }
        }.start()
    }

    /** The core's activity entries, each with its owner's package and app name. */
    private fun activity(): List<Map<String, Any?>> {
        val entries = JSONArray(Vpncore.activity(0))
        return (0 until entries.length()).map { i ->
            val entry = entries.getJSONObject(i)
            val row = LinkedHashMap<String, Any?>()
            for (key in entry.keys()) row[key] = entry.get(key)
            row.putAll(apps.of(entry.optInt("uid", -1)))
            row
        }
    }

    /** The text under key in the call's arguments, else the saved one. */
    private fun Map<*, *>.text(key: String, old: String) = this[key]?.toString() ?: old

    private companion object {
        const val CONSENT = 4047
    }
}
