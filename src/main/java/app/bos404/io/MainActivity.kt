package app.bos404.io

import app.bos404.io.UpdateStatusReceiver.Companion as Status
import app.bos404.io.UpdatedReceiver.Companion as Updated
import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import unnamed.Codecs
import unnamed.MethodChannel
import unnamed.MethodResult

/** The launcher: the UI engine's screen, with the app's method channels on its bus. */
class MainActivity : FlutterActivity() {
    private lateinit var location: PhoneLocation
    // The VPN consent screen answers through onActivityResult.
    private lateinit var vpn: VpnChannel

    override fun configureFlutterEngine(engine: FlutterEngine) {
        super.configureFlutterEngine(engine)
        val bus = engine.dartExecutor

        // Location: permission state, asking, one fix, settings screens.
        location = PhoneLocation(this)
        MethodChannel(bus, "bos404/location", Codecs.STANDARD).setMethodCallHandler { call, result ->
            location.handle(call.method, result)
        }

        // Self-update: install(path of a downloaded APK) answers installed / aborted / error: ...
        MethodChannel(bus, "bos404/update", Codecs.STANDARD).setMethodCallHandler { call, result ->
            if (call.method == "install") install(call.arguments as String, result) else result.notImplemented()
        }

        // Browser: open(the BrowserConfig fields as a map) starts the browser screen; answers true.
        MethodChannel(bus, "bos404/browser", Codecs.STANDARD).setMethodCallHandler { call, result ->
            if (call.method != "open") return@setMethodCallHandler result.notImplemented()
            val a = call.arguments as Map<*, *>
            fun s(k: String) = a[k]?.toString() ?: ""
            fun b(k: String, d: Boolean) = a[k] as? Boolean ?: d
            fun n(k: String) = (a[k] as? Number)?.toLong() ?: 0L
            startActivity(app.bos404.io.browser.BrowserConfig(s("host"), n("port").toInt(), b("tls", false), s("user"),
                s("pass"), s("expect"), s("family"), s("phoneIp"), s("place"), s("ua"), s("uaName"), s("lang"),
                b("dark", false), b("clearOnChange", true), s("apiUrl"), s("apiToken"), s("apiKey"), n("until"),
                s("addr"), s("apiAddr")).put(Intent(this, app.bos404.io.browser.ChromeActivity::class.java)))
            result.success(true)
        }

        // VPN: settings, connect / disconnect, state and its events, exit check, activity (VpnChannel).
        vpn = VpnChannel(this, bus)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        vpn.onActivityResult(requestCode, resultCode)
    }

    override fun onResume() {
        super.onResume()
        // The app is open: the "updated" notification has done its job.
        Updated.clearNotification(this)
    }

    override fun onDestroy() {
        vpn.close()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        location.onPermissionResult(requestCode)
    }

    /** Writes the APK into a PackageInstaller session and commits it; UpdateStatusReceiver answers. */
    private fun install(path: String, result: MethodResult) {
        val installer = packageManager.packageInstaller
        var session = -1
        try {
            // Read first: a file that cannot be read fails here, before any session or mark.
            File(path).inputStream().use { input ->
                session = installer.createSession(
                    PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                installer.openSession(session).use { open ->
                    open.openWrite("update.apk", 0, File(path).length()).use { output ->
                        input.copyTo(output)
                        open.fsync(output)
                    }
                    // The system fills the status extras in, so the intent must stay mutable.
                    val status = PendingIntent.getBroadcast(this, session,
                        Intent(this, UpdateStatusReceiver::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0))
                    // The "updated" notification needs its permission from Android 13.
                    askNotifications(this)
                    Updated.expect(this)
                    // Each caller is answered once: one still waiting learns that this install replaced it.
                    Status.getWaiting()?.success("error: another install started")
                    Status.setWaiting(result)
                    open.commit(status.intentSender)
                }
            }
        } catch (failure: Exception) {
            if (session >= 0) runCatching { installer.abandonSession(session) }
            Updated.forget(this)
            if (Status.getWaiting() === result) Status.setWaiting(null)
            result.success("error: " + (failure.message ?: failure.toString()))
        }
    }

    companion object {
        /** PhoneLocation only takes its own code, so this answer goes nowhere else. */
        private const val NOTIFY_REQUEST = 4044

        /** Asks for the notification permission where Android 13+ needs it; doesn't wait for the answer. */
        fun askNotifications(activity: Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFY_REQUEST)
            }
        }
    }
}
