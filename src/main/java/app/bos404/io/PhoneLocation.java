/*
 * Answers named calls from a ResultCallback-based channel: location permission state, a permission
 * request, opening the location or app settings screens, and a one-shot position fix. A permission
 * request parks its callback in asking and sets an "asked" mark in the preferences; the activity
 * must pass the dialog's result code to onPermissionResult, which answers that callback with
 * state(). A fix request asks every enabled provider at once, keeps the most accurate answer, and
 * finishes early on a fix within GOOD_METRES or otherwise after WAIT_MS. If no fresh fix came, it
 * falls back to the best recent last-known one.
 */
package app.bos404.io;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import unnamed.BooleanRef;
import unnamed.DefaultMarker;
import unnamed.Maps;
import unnamed.ObjectRef;
import unnamed.Pair;
import unnamed.ResultCallback;

/**
 * The device's own location permission state and a one-shot position fix,
 * answered through a ResultCallback.
 */
public final class PhoneLocation {
    /**
     * Used for permission checks, system services, starting settings screens and the main executor
     * that fix callbacks run on.
     */
    private final Activity activity;
    /**
     * Posts the timeout that ends a fix request; it runs on the main looper, the same thread as
     * every provider callback.
     */
    private final Handler main;
    /**
     * Holds the persistent "asked" mark that state() needs to tell a permanently refused
     * permission from one never requested.
     */
    private final SharedPreferences prefs;

    /** The callback waiting for the permission dialog's answer. */
    private ResultCallback asking;

    /**
     * Request code given to requestPermissions; onPermissionResult ignores results carrying any
     * other code.
     */
    private static final int REQUEST = 4043;
    /** A fix at least this accurate, in metres, ends the wait early. */
    private static final float GOOD_METRES = 50f;
    /**
     * Upper bound on a fix request: after this delay the posted timeout runs finish, whatever has
     * arrived.
     */
    private static final long WAIT_MS = 15_000L;
    /** Last-known fixes older than this are ignored. */
    private static final long MAX_AGE_MS = 600_000L;

    public static final Companion Companion = new Companion(null);

    public PhoneLocation(Activity activity) {
        this.activity = activity;
        this.main = new Handler(Looper.getMainLooper());
        // A private preference file, so the "asked" mark survives app restarts.
        this.prefs = activity.getSharedPreferences("bos404_location", Activity.MODE_PRIVATE);
    }

    /** Handles a call by name. */
    public void handle(String name, ResultCallback deliver) {
        // Every branch but "request" answers deliver before returning; "request" answers later,
        // from onPermissionResult or when a newer request replaces it. Unknown names get
        // notImplemented.
        switch (name) {
            case "request":
                request(deliver);
                return;
            case "current":
                current(deliver);
                return;
            case "state":
                deliver.success(state());
                return;
            case "locationSettings":
                // open answers true once the settings screen starts and false when startActivity
                // throws.
                open(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), deliver);
                return;
            case "appSettings":
                // The details screen of this app, addressed by a "package" URI built from its own
                // package name.
                open(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", activity.getPackageName(), null)), deliver);
                return;
            default:
                deliver.notImplemented();
        }
    }

    /** The system dialog came back. */
    public void onPermissionResult(int code) {
        // Clearing asking after answering means a second result with no new request answers
        // nobody.
        if (code != REQUEST) return;
        if (asking != null) {
            asking.success(state());
            asking = null;
        }
    }

    private Map<String, Object> state() {
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Defaults to false, so before the first request blocked stays false even though no
        // rationale would be shown.
        boolean asked = prefs.getBoolean("asked", false);

        // Once asked, no rationale to show means the system will not ask again.
        boolean blocked = !fine && !coarse && asked
                && !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);

        // Fine outranks coarse: with both granted the answer is "fine".
        String permission = fine ? "fine" : coarse ? "coarse" : "none";
        return Maps.mapOf(new Pair("permission", permission), new Pair("on", switchedOn()),
                new Pair("blocked", blocked));
    }

    private void request(ResultCallback deliver) {
        // A request still waiting is answered now with the current state, so it is not left
        // unanswered when the new callback takes its place.
        if (asking != null) asking.success(state());
        asking = deliver;
        // Set before the dialog opens, so a later state() can read a refusal without rationale as
        // blocked.
        prefs.edit().putBoolean("asked", true).apply();
        activity.requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, REQUEST);
    }

    private boolean switchedOn() {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        if (manager == null) return false;
        // From Android P one system switch decides; earlier, location counts as on when either the
        // GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return manager.isLocationEnabled();
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean granted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void open(Intent intent, ResultCallback deliver) {
        try {
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            deliver.success(true);
        } catch (Exception ignored) {
            deliver.success(false);
        }
    }

    private void current(ResultCallback deliver) {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        // Without a manager, any permission or the location switch, the answer is null at once and
        // no timeout is posted.
        if (manager == null || "none".equals(state().get("permission")) || !switchedOn()) {
            deliver.success(null);
            return;
        }

        // Only providers that are enabled are asked.
        List<String> providers = new ArrayList<>();
        // isProviderEnabled can throw for a provider name the device lacks, such as "fused"; that
        // counts as disabled.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER, "fused"}) {
            boolean enabled;
            try {
                enabled = manager.isProviderEnabled(provider);
            } catch (Exception offline) { enabled = false; }
            if (enabled) providers.add(provider);
        }

        // Whichever comes first, an early good fix or the timeout, sets this flag in finish; every
        // later callback and the second run of finish return at once.
        BooleanRef delivered = new BooleanRef();
        // The most accurate fix received so far.
        ObjectRef best = new ObjectRef();
        // Listeners (before Android R) and cancellation signals (R and later) are collected so
        // finish can stop every outstanding provider request.
        List<LocationListener> listeners = new ArrayList<>();
        List<CancellationSignal> signals = new ArrayList<>();

        // When no fresh fix arrived, fall back to the most accurate recent last-known fix.
        Runnable finish = () -> {
            if (delivered.element) return;
            delivered.element = true;
            for (LocationListener listener : listeners) {
                try { manager.removeUpdates(listener); } catch (Exception ignored) {}
            }
            for (CancellationSignal signal : signals) signal.cancel();
            Location result = (Location) best.element;
            if (result == null) {
                List<Location> cached = new ArrayList<>();
                for (String provider : providers) {
                    Location fix = null;
                    try { fix = manager.getLastKnownLocation(provider); } catch (Exception ignored) {}
                    if (fix != null) cached.add(fix);
                }
                List<Location> recent = new ArrayList<>();
                for (Location fix : cached) {
                    // Both times come from the elapsed-realtime clock, so wall-clock changes do
                    // not affect the age; MAX_AGE_MS times 1_000_000 gives nanoseconds, 600000 ms
                    // becoming 600000000000 ns, ten minutes.
                    long age = SystemClock.elapsedRealtimeNanos()
                            - fix.getElapsedRealtimeNanos();
                    if (age < MAX_AGE_MS * 1_000_000L) recent.add(fix);
                }
                // The smallest radius wins: cached fixes of 30 m and 120 m yield the 30 m one, and
                // a fix without accuracy ranks last.
                result = recent.stream()
                        .min(Comparator.comparingDouble(this::radius))
                        .orElse(null);
            }
            if (result == null) { deliver.success(null); return; }
            // accuracy is -1 when the fix carries none, precise reflects the permission at answer
            // time, and "at" is the fix's UTC time in milliseconds.
            Map<String, Object> raw = Maps.mapOf(
                    new Pair("lat", result.getLatitude()),
                    new Pair("lon", result.getLongitude()),
                    new Pair("accuracy", result.hasAccuracy() ? (double) result.getAccuracy() : -1),
                    new Pair("precise", "fine".equals(this.state().get("permission"))),
                    new Pair("at", result.getTime()));
            deliver.success(raw);
        };

        // With no enabled provider nothing is asked; finish then runs only at the timeout and,
        // finding no last-known fixes either, answers null.
        for (String provider : providers) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    CancellationSignal signal = new CancellationSignal();
                    signals.add(signal);
                    // The callback may receive null when the provider has no fix; that is skipped,
                    // leaving the timeout to finish.
                    manager.getCurrentLocation(provider, signal, activity.getMainExecutor(), fix -> {
                        if (delivered.element || fix == null) return;
                        // best changes only on a strictly smaller radius: with 80 m held, a 40 m
                        // fix replaces it and, being within 50 m, ends the wait.
                        if (best.element == null || radius(fix) < radius((Location) best.element)) best.element = fix;
                        if (radius(fix) <= GOOD_METRES) finish.run();
                    });
                } else {
                    // Kept so that finish can unregister it.
                    LocationListener listener = fix -> {
                        if (delivered.element || fix == null) return;
                        if (best.element == null || radius(fix) < radius((Location) best.element)) best.element = fix;
                        if (radius(fix) <= GOOD_METRES) finish.run();
                    };
                    listeners.add(listener);
                    manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                }
            } catch (Exception ignored) {}
        }
        // Posted in every case; if an early fix already ran finish, this run returns on the
        // delivered flag.
        main.postDelayed(finish, WAIT_MS);
    }

    /** Accuracy radius in metres: smaller is better; a fix without one counts as worst. */
    private float radius(Location location) {
        // Float.MAX_VALUE makes a fix without accuracy lose every comparison and never pass the
        // GOOD_METRES check.
        return location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
    }

    public static final class Companion {
        public Companion(DefaultMarker marker) {
            this();
        }

        private Companion() {}
    }
}
