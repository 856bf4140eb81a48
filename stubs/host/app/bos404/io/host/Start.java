// Stands in for the phone and its launcher: runs the app under Robolectric (MainActivity created
// and resumed, as the launcher opens it) and plays the UI engine's Dart side from standard input.
// Each line `<channel> <method> [JSON arguments]` goes through the bus (DartExecutor.send); replies,
// bus events, permission dialogs, notifications and opened screens (with their texts, again when
// they change) are printed. `wait <ms>` lets phone time pass; `phone ...` lines play what the phone
// or its user does, and `phone servers` starts the stand-in servers.
package app.bos404.io.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.bos404.io.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;

public class Start {
	public static void main(String[] args) {
		org.junit.runner.Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Run by JUnitCore so that Robolectric sets up its sandbox. */
	@RunWith(RobolectricTestRunner.class)
	@Config(shadows = InstallerSession.class)
	public static class Phone {
		private Application app;
		private ActivityController<MainActivity> main;
		private Intent dialog;
		private final Map<Integer, String> shown = new HashMap<>();
		private Activity top;
		private String printed;

		@Test
		public void run() throws Exception {
			app = RuntimeEnvironment.getApplication();
			main = Robolectric.buildActivity(MainActivity.class).setup();
			DartExecutor bus = main.get().getFlutterEngine().getDartExecutor();
			bus.listen(System.out::println);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null; ) {
				String[] word = line.trim().split(" ", 3);
				if (word[0].isEmpty() || word[0].startsWith("#")) continue;
				System.out.println("> " + line.trim());
				if (word[0].equals("wait")) {
					pass(Long.parseLong(word[1]));
				} else if (word[0].equals("phone")) {
					try { phone(line.trim().split(" ")); } catch (Exception failed) { System.out.println("phone: " + failed); }
				} else {
					String call = word[0] + " " + (word.length > 1 ? word[1] : "");
					bus.send(word[0], word.length > 1 ? word[1] : "", word.length > 2 ? word[2] : "",
							reply -> System.out.println(call + " => " + reply));
				}
				settle();
				show();
			}
		}

		/** Phone time passes as real time does, so the app's timers and its threads both get it. */
		private void pass(long ms) throws InterruptedException {
			for (long gone = 0; gone < ms; gone += 50) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - gone)));
				settle();
			}
		}

		/** What the phone or its user does. */
		private void phone(String[] w) throws Exception {
			LocationManager location = app.getSystemService(LocationManager.class);
			switch (w[1]) {
				case "location": // on | off: the location switch, with the GPS and network providers
					shadowOf(location).setLocationEnabled(w[2].equals("on"));
					shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, w[2].equals("on"));
					shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, w[2].equals("on"));
					break;
				case "fix": // <provider> <lat> <lon> <accuracy m> [minutes old]: a fresh fix, or an old last-known one
					Location fix = new Location(w[2]);
					fix.setLatitude(Double.parseDouble(w[3]));
					fix.setLongitude(Double.parseDouble(w[4]));
					fix.setAccuracy(Float.parseFloat(w[5]));
					long age = w.length > 6 ? Long.parseLong(w[6]) * 60_000L : 0;
					fix.setTime(System.currentTimeMillis() - age);
					fix.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - age) * 1_000_000L);
					if (age > 0) shadowOf(location).setLastKnownLocation(w[2], fix);
					else shadowOf(location).simulateLocation(fix);
					break;
				case "answer": // yes | coarse | no: the user answers the open permission dialog
					String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
					int[] results = new int[names.length];
					for (int i = 0; i < names.length; i++) {
						boolean yes = w[2].equals("yes") || names[i].equals(android.Manifest.permission.ACCESS_COARSE_LOCATION) && w[2].equals("coarse");
						if (yes) shadowOf(app).grantPermissions(names[i]);
						else shadowOf(app).denyPermissions(names[i]);
						results[i] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
					}
					shadowOf(main.get()).receiveResult(dialog, Activity.RESULT_OK, new Intent()
							.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
							.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
					break;
				case "nosettings": // no system screen answers from now on
					shadowOf(app).checkActivities(true);
					break;
				case "install": // ok | fail <message> | abort | confirm: the system's answer to the last commit
					int status = w[2].equals("ok") ? PackageInstaller.STATUS_SUCCESS : w[2].equals("abort")
							? PackageInstaller.STATUS_FAILURE_ABORTED : w[2].equals("confirm")
							? PackageInstaller.STATUS_PENDING_USER_ACTION : PackageInstaller.STATUS_FAILURE;
					String message = w.length > 3 ? String.join(" ", Arrays.copyOfRange(w, 3, w.length)) : null;
					InstallerSession.answer(status, message, new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL));
					break;
				case "replaced": // [minutes since the install started]: the app was replaced by a new version
					SharedPreferences mark = app.getSharedPreferences("bos404_updater", Context.MODE_PRIVATE);
					long minutes = w.length > 2 ? Long.parseLong(w[2]) : 0;
					if (mark.contains("install_started_at")) mark.edit().putLong("install_started_at",
							mark.getLong("install_started_at", 0) - minutes * 60_000L).commit();
					app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
					break;
				case "vpn": // consent yes|no | installed <package> <uid> <label> | app <uid> tcp|udp <from> <to> | drop (VpnPhone)
					VpnPhone.act(main.get(), w);
					break;
				case "servers": // [proxy port] [permit port]: the IP echo server, the upstream proxy to it, the permit server
					EchoServer echo = new EchoServer();
					UpstreamProxy proxy = new UpstreamProxy(echo, false, w.length > 2 ? Integer.parseInt(w[2]) : 0);
					PermitServer permit = new PermitServer(w.length > 3 ? Integer.parseInt(w[3]) : 0);
					System.setProperty("vpncore.echo", "127.0.0.1:" + echo.plainPort());
					System.out.println("servers proxy 127.0.0.1:" + proxy.port() + " apiUrl " + permit.url()
							+ " echo " + System.getProperty("vpncore.echo"));
					break;
				default:
					System.out.println("unknown: " + String.join(" ", w));
			}
		}

		/** Runs what is due on the main thread, then prints what the phone now shows. */
		private void settle() {
			shadowOf(Looper.getMainLooper()).idle();
			VpnPhone.services(app); // the system runs the services the app started
			notifications();
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) open(next);
			notifications();
		}

		private void notifications() {
			Map<Integer, String> now = new HashMap<>();
			for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
				Notification n = posted.getNotification();
				now.put(posted.getId(), "[" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			now.forEach((id, text) -> { if (!text.equals(shown.get(id))) System.out.println("notification " + text); });
			shown.forEach((id, text) -> { if (!now.containsKey(id)) System.out.println("notification gone " + text); });
			shown.clear();
			shown.putAll(now);
		}

		/** Starts an app screen and prints its texts; a system screen is only named. */
		@SuppressWarnings("unchecked")
		private void open(Intent intent) {
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
				dialog = intent;
				System.out.println("dialog asks " + String.join(", ", intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
				return;
			}
			String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
			if (MainActivity.class.getName().equals(name)) {
				// singleTop: the open launcher screen is paused, gets the intent and resumes.
				System.out.println("screen " + name + " (again)");
				main.pause().newIntent(intent).resume();
				return;
			}
			Class<?> type = null;
			try { if (name != null) type = Class.forName(name); } catch (ClassNotFoundException notOurs) { }
			if (type == null || !Activity.class.isAssignableFrom(type)) {
				System.out.println("screen " + (name != null ? name : intent.getAction()) + (intent.getData() != null ? " " + intent.getData() : ""));
				return;
			}
			top = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
			printed = null;
			show();
		}

		/** Prints the top app screen's texts when they changed since they were last printed. */
		private void show() {
			if (top == null) return;
			StringBuilder now = new StringBuilder("screen " + top.getClass().getName() + (top.isFinishing() ? " (closed)" : "") + "\n");
			texts(top.getWindow().getDecorView(), now);
			if (!now.toString().equals(printed)) System.out.print(printed = now.toString());
		}

		private void texts(View view, StringBuilder out) {
			if (view.getVisibility() != View.VISIBLE) return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				out.append("  text ").append(((TextView) view).getText()).append('\n');
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
