/*
 * Drives MainActivity's location channel under Robolectric as the UI would. Each call sends a
 * message on the bus and runs the main looper, so replies that are ready come back at once and
 * later ones land in the same list. The tests set permissions, location switches and simulated
 * fixes on shadows, then check the JSON replies of state, request, current and the two settings
 * calls.
 */
package app.bos404.io

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sends one call through MainActivity's bus as the UI does; the replies so far, as text. */
internal fun MainActivity.call(channel: String, method: String, args: String = ""): List<String> {
    val replies = mutableListOf<String>()
    // The callback appends to the list the caller keeps, so an answer that comes after idle still
    // shows up there; the request and current tests rely on this.
    flutterEngine.dartExecutor.send(channel, method, args) { replies.add(it) }
    // Idling runs the call and any reply already due before returning.
    shadowOf(Looper.getMainLooper()).idle()
    return replies
}

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(LocationManager::class.java)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun state() = activity.call("bos404/location", "state")

    private fun simulate(fix: Location) {
        shadowOf(manager).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun fix(provider: String, accuracy: Float, minutesOld: Long = 0) = Location(provider).apply {
        // Longitude is set to the accuracy so a reply shows which fix it came from, e.g. lon 30
        // for the 30 m network fix.
        latitude = 52.5; longitude = accuracy.toDouble(); this.accuracy = accuracy; time = 1000
        // The age comes from elapsed realtime: minutesOld 3 puts the fix 180000 ms, that is
        // 180000000000 ns, before now.
        elapsedRealtimeNanos = (SystemClock.elapsedRealtime() - minutesOld * 60_000) * 1_000_000
    }

    @Test
    fun stateAndRequest() {
        // With nothing granted and location on by default, the state reads none, on and not
        // blocked.
        assertEquals(listOf("""success {"permission":"none","on":true,"blocked":false}"""), state())
        shadowOf(manager).setLocationEnabled(false)
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        assertEquals(listOf("""success {"permission":"coarse","on":false,"blocked":false}"""), state())

        // The dialog's answer goes to the caller, once.
        val granted = activity.call("bos404/location", "request")
        val dialog = shadowOf(app).nextStartedActivity
        assertEquals(listOf<String>(), granted)
        answer(dialog, ACCESS_FINE_LOCATION)
        answer(dialog, ACCESS_FINE_LOCATION)
        assertEquals(listOf("""success {"permission":"fine","on":false,"blocked":false}"""), granted)

        // Asked again while the dialog is open: the earlier caller gets the state, the later one
        // the system's cancelled answer; refused after asking means blocked.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val first = activity.call("bos404/location", "request")
        val second = activity.call("bos404/location", "request")
        // Answering with nothing allowed denies every name the dialog asked for.
        answer(shadowOf(app).nextStartedActivity)
        val blocked = """success {"permission":"none","on":false,"blocked":true}"""
        assertEquals(listOf(blocked), first)
        assertEquals(listOf(blocked), second)
        // The blocked flag is still set for a later state call.
        assertEquals(listOf(blocked), state())
    }

    /** The user answers the permission dialog, allowing only what is given. */
    private fun answer(dialog: Intent, vararg allowed: String) {
        val names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // The shadow's grants change too, so the app's own permission checks agree with the dialog
        // result.
        names.forEach { if (it in allowed) shadowOf(app).grantPermissions(it) else shadowOf(app).denyPermissions(it) }
        // 0 and -1 are PackageManager's granted and denied codes.
        val results = names.map { if (it in allowed) 0 else -1 }.toIntArray()
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun current() {
        // After the clock moves 30 minutes, the 11-minute-old fix below still has a positive
        // elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
        // No permission: null.
        assertEquals(listOf("success null"), activity.call("bos404/location", "current"))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        shadowOf(manager).setLocationEnabled(false)
        // Permission but location off: still null.
        assertEquals(listOf("success null"), activity.call("bos404/location", "current"))
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled("network", true)

        // A fix within 50 m ends the wait; a worse one before it does not.
        val fresh = activity.call("bos404/location", "current")
        // 120 m is worse than 50 m, so the call stays open.
        simulate(fix("gps", 120f))
        assertEquals(listOf<String>(), fresh)
        simulate(fix("network", 30f))
        // at is the fix's time field, 1000.
        assertEquals(listOf("""success {"lat":52.5,"lon":30,"accuracy":30,"precise":true,"at":1000}"""), fresh)

        // No fresh fix in 15 s: the best last-known fix under 10 minutes old.
        shadowOf(manager).setLastKnownLocation("gps", fix("gps", 200f, 3))
        // The network fix is more accurate at 10 m, but at 11 minutes old it is past the limit, so
        // only the 3-minute-old gps fix qualifies.
        shadowOf(manager).setLastKnownLocation("network", fix("network", 10f, 11))
        val cached = activity.call("bos404/location", "current")
        // 14.9 s is just short of the 15 s wait; the next 100 ms reaches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_900))
        assertEquals(listOf<String>(), cached)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("""success {"lat":52.5,"lon":200,"accuracy":200,"precise":true,"at":1000}"""), cached)
    }

    @Test
    fun settingsScreens() {
        // true comes with a started activity, whose intent is checked next.
        assertEquals(listOf("success true"), activity.call("bos404/location", "locationSettings"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(listOf("success true"), activity.call("bos404/location", "appSettings"))
        // The app settings screen is opened for the app's own package.
        assertEquals("package:app.bos404.io", shadowOf(app).nextStartedActivity.dataString)
        // checkActivities(true) makes starting an activity that nothing resolves fail, so both
        // calls answer false.
        shadowOf(app).checkActivities(true)
        assertEquals(listOf("success false"), activity.call("bos404/location", "locationSettings"))
        assertEquals(listOf("success false"), activity.call("bos404/location", "appSettings"))
    }
}
