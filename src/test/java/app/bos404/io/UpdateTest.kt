/*
 * Drives the app-update flow through the "bos404/update" channel of a real MainActivity, with the
 * InstallerSession shadow handing back whatever commit status a test chooses. Each install()
 * writes a small zip to the cache directory and returns a reply list that stays empty until a
 * final status arrives. The tests also follow the "install_started_at" preference. A success
 * leaves a positive time in it, and a failure or abort sets it back to 0. A package-replaced
 * broadcast within fifteen minutes of that time opens the app and posts one notification, and
 * after that the mark is spent.
 */
package app.bos404.io

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Looper
import app.bos404.io.host.InstallerSession
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallerSession::class])
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun prefs() = app.getSharedPreferences("bos404_updater", Context.MODE_PRIVATE)

    /**
     * Reads 0 when the key is absent, so 0 means no install is waiting for a replace broadcast.
     */
    private fun mark() = prefs().getLong("install_started_at", 0)

    private fun install(): List<String> {
        val apk = File(app.cacheDir, "update.apk")
        // One zip entry holding a single byte is enough for the file to exist and open as an
        // archive; it is not a real package.
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(1) }
        // The returned list is filled later by the reply, so tests keep it and check it after
        // answer().
        return activity.call("bos404/update", "install", "\"$apk\"")
    }

    /** The system's answer to the commit. */
    private fun answer(status: Int, message: String? = null) {
        // The Intent is what the system asks the app to start; the pending-user-action case
        // expects it started with the action "confirm".
        InstallerSession.answer(status, message, Intent("confirm"))
        // Runs the posted status handling on the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun installOutcomes() {
        val done = install()
        assertEquals(listOf<String>(), done)
        // Notification permission is not granted yet, so the install asks for it through a
        // permission request activity while the caller keeps waiting.
        val asked = shadowOf(app).nextStartedActivity.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked!!.toList())
        answer(PackageInstaller.STATUS_SUCCESS)
        assertEquals(listOf("success \"installed\""), done)
        assertTrue(mark() > 0)

        val failed = install()
        answer(PackageInstaller.STATUS_FAILURE, "disk full")
        assertEquals(listOf("success \"error: disk full\""), failed)
        // A failed commit clears the mark that the success above set.
        assertEquals(0L, mark())

        val unreadable = activity.call("bos404/update", "install", "\"/no/such.apk\"")
        // Slashes come back escaped as \/ and the error text is the file-open message.
        assertEquals(listOf("success \"error: \\/no\\/such.apk (No such file or directory)\""), unreadable)
        assertEquals(0L, mark())
    }

    @Test
    fun confirmScreenKeepsCallerWaiting() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val done = install()
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals("confirm", shadowOf(app).nextStartedActivity.action)
        assertEquals(listOf<String>(), done)
        answer(PackageInstaller.STATUS_FAILURE_ABORTED)
        // A success arriving after the abort adds no second reply: only the first final status
        // answers the caller.
        answer(PackageInstaller.STATUS_SUCCESS)
        assertEquals(listOf("success \"aborted\""), done)
        assertEquals(0L, mark())
    }

    @Test
    fun replacedNotifiesWithinFifteenMinutes() {
        val replaced = Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName)
        // Fourteen minutes back, inside the fifteen-minute window.
        prefs().edit().putLong("install_started_at", System.currentTimeMillis() - 14 * 60_000).commit()
        app.sendBroadcast(replaced)
        shadowOf(Looper.getMainLooper()).idle()
        // The replace broadcast also starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val shown = shadowOf(notifications).getNotification(UpdatedReceiver.NOTIFICATION_ID)
        assertEquals("App updates", notifications.getNotificationChannel(shown.channelId).name)
        assertEquals("The app was updated", shown.extras.getString("android.title"))
        assertEquals("Version 1.0 is installed.", shown.extras.getString("android.text"))

        // Opening the app clears it; the mark was used once.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(0, notifications.activeNotifications.size)
        // The first broadcast spent the mark, so a second one posts nothing.
        app.sendBroadcast(replaced)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notifications.activeNotifications.size)

        // Sixteen minutes back is past the window: no notification and no activity start.
        prefs().edit().putLong("install_started_at", System.currentTimeMillis() - 16 * 60_000).commit()
        app.sendBroadcast(replaced)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notifications.activeNotifications.size)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
