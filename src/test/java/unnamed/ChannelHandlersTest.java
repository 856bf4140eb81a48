/*
 * Robolectric tests that send JSON method calls over a FlutterEngine's DartExecutor and check both
 * the reply strings and the state left in the TextInputPlugin, the view and the window. Before
 * each test, setUp builds an activity holding one focusable view, wraps that view in a plugin and
 * registers the text-input handler chain on the "flutter/textinput" channel. The call helpers read
 * the reply as soon as send returns, so they expect handlers to answer synchronously; a reply that
 * comes later reads as null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import app.bos404.io.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.editing.TextInputPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelHandlersTest {
	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own engine and
	 * bus, and setUp registers on that bus.
	 */
	private final DartExecutor bus = new FlutterEngine().getDartExecutor();
	private View view;
	private TextInputPlugin plugin;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new View(activity);
		// Without touch-mode focusability, "show" could not focus the view, and the first test
		// asserts that it does.
		view.setFocusableInTouchMode(true);
		activity.setContentView(view);
		plugin = new TextInputPlugin(view);
		// This registers the handler chain on the same bus that text() sends to, so every
		// TextInput.* call in the tests reaches it.
		new MethodChannel(bus, "flutter/textinput", Codecs.JSON).setMethodCallHandler(new MultiTypeHandler(2, new TextInputHandler(new TextInputChannel(plugin))));
	}

	private String call(String channel, String method, String json) {
		return call(bus, channel, method, json);
	}

	/**
	 * The static form takes the bus as a parameter so the last test can talk to MainActivity's own
	 * engine instead of the test bus.
	 */
	private static String call(DartExecutor to, String channel, String method, String json) {
		// A one-element array lets the reply lambda store a value; the slot stays null if no reply
		// has arrived by the time send returns.
		String[] reply = new String[1];
		to.send(channel, method, json, value -> reply[0] = value);
		return reply[0];
	}

	private String text(String method, String json) {
		return call("flutter/textinput", "TextInput." + method, json);
	}

	private void ok(String method, String json) {
		assertEquals("success null", text(method, json));
	}

	/**
	 * The autofill argument must be empty or start with a comma. For example, setClient(7, "text",
	 * "") sends [7,{"inputType":{"name":"TextInputType.text"}}].
	 */
	private String setClient(int id, String type, String autofill) {
		return text("setClient", "[" + id + ",{\"inputType\":{\"name\":\"TextInputType." + type + "\"}" + autofill + "}]");
	}

	private boolean keyboardShown() {
		return shadowOf(plugin.inputMethodManager).isSoftInputVisible();
	}

	@Test
	public void textClientEditsShowsAndHidesTheKeyboard() {
		// A "text" client makes the input target type 2 with id 7 and input type 0, and the
		// autofill field comes from the configuration.
		assertEquals("success null", setClient(7, "text", ",\"autofill\":{\"uniqueIdentifier\":\"user\"}"));
		assertEquals(2, plugin.inputTarget.type);
		assertEquals(7, plugin.inputTarget.id);
		assertEquals(0, plugin.configuration.inputType.type);
		assertEquals(plugin.configuration.autofillInfo, plugin.autofillField);
		// An unknown input type is answered with an error and leaves the previous client, id 7, in
		// place.
		assertTrue(setClient(8, "color", "").startsWith("error error No input type"));
		assertEquals(7, plugin.inputTarget.id);

		ok("setEditingState", "{\"text\":\"hi\",\"selectionBase\":1,\"selectionExtent\":2}");
		assertEquals("hi", plugin.editable.state.text);
		assertFalse(plugin.restartInputPending);

		ok("show", null);
		assertTrue(view.isFocused());
		assertTrue(keyboardShown());
		ok("hide", null);
		assertFalse(keyboardShown());

		// A client that wants no keyboard ("none", type 11) gets it hidden on show.
		ok("show", null);
		setClient(9, "none", "");
		ok("show", null);
		assertFalse(keyboardShown());

		// The rect is seeded by hand so the test can see clearClient reset it.
		plugin.lastClientRect = new Rect(1, 2, 3, 4);
		ok("clearClient", null);
		// After clearClient the target type is 1, and the configuration, autofill field, rect and
		// editable listener are all dropped.
		assertEquals(1, plugin.inputTarget.type);
		assertNull(plugin.configuration);
		assertNull(plugin.autofillField);
		assertNull(plugin.lastClientRect);
		assertNull(plugin.editable.listener);
		assertEquals("notImplemented", text("bogus", null));
	}

	@Test
	public void platformViewsAutofillAndPrivateCommands() {
		ok("setPlatformViewClient", "{\"platformViewId\":5}");
		// A platform-view client without a virtual display gets target type 4. For this target,
		// hide leaves the keyboard that show opened still visible.
		assertEquals(4, plugin.inputTarget.type);
		assertEquals(5, plugin.inputTarget.id);
		ok("show", null);
		ok("hide", null);
		assertTrue(keyboardShown());

		setClient(7, "text", "");
		ok("setPlatformViewClient", "{\"platformViewId\":6,\"usesVirtualDisplay\":true}");
		// With a virtual display the target type becomes 3 and the view keeps focus. The following
		// clearClient keeps that type and the text configuration.
		assertEquals(3, plugin.inputTarget.type);
		assertTrue(view.isFocused());
		assertFalse(plugin.restartInputPending);
		ok("clearClient", null);
		assertEquals(3, plugin.inputTarget.type);
		assertEquals(0, plugin.configuration.inputType.type);

		// The 16 numbers are an identity matrix with translation 10, 20 in elements 12 and 13. The
		// 100×40 box therefore maps from (0,0)–(100,40) to (10,20)–(110,60).
		ok("setEditableSizeAndTransform", "{\"width\":100,\"height\":40,\"transform\":[1,0,0,0,0,1,0,0,0,0,1,0,10,20,0,1]}");
		assertEquals(new Rect(10, 20, 110, 60), plugin.lastClientRect);
		// A three-element transform is rejected with an error, and the earlier rect stays
		// unchanged.
		assertTrue(text("setEditableSizeAndTransform", "{\"width\":1,\"height\":1,\"transform\":[1,0,0]}").startsWith("error error "));
		assertEquals(new Rect(10, 20, 110, 60), plugin.lastClientRect);

		// No autofill service under Robolectric: only that the request runs through without a fault.
		setClient(7, "text", ",\"autofill\":{\"uniqueIdentifier\":\"user\"}");
		ok("requestAutofill", null);

		List<Object> commands = new ArrayList<>();
		// The listener records each private command's action, then its "data" extra, or null when
		// no bundle was sent.
		shadowOf(plugin.inputMethodManager).setAppPrivateCommandListener((target, action, data) -> {
			commands.add(action);
			commands.add(data == null ? null : data.getString("data"));
		});
		// Empty data reaches the listener as no bundle and "x" arrives as a bundle, while a call
		// with no data key errors and sends nothing; the list below shows all three outcomes.
		ok("sendAppPrivateCommand", "{\"action\":\"go\",\"data\":\"\"}");
		ok("sendAppPrivateCommand", "{\"action\":\"go\",\"data\":\"x\"}");
		assertTrue(text("sendAppPrivateCommand", "{\"action\":\"go\"}").startsWith("error error "));
		assertEquals(Arrays.asList("go", null, "go", "x"), commands);
	}

	@Test
	public void spellCheckAndSensitiveContent() {
		// The handler is built on the bus with 6 and only gets its SpellCheckChannel delegate
		// afterwards; the spell-check calls below expect replies from that delegate.
		new MultiTypeHandler(bus, 6).delegate = new SpellCheckChannel(view.getContext());
		// Robolectric has no spell checker service; a failed check leaves none running.
		for (int i = 0; i < 2; i++) {
			// The second pass checks that the first failure does not stop a later request from
			// getting the same answer.
			assertEquals("error error No spell checker for en-US null", call("flutter/spellcheck", "SpellCheck.initiateSpellCheck", "[\"en-US\",\"helo\"]"));
		}
		assertEquals("notImplemented", call("flutter/spellcheck", "SpellCheck.bogus", null));

		// The UI engine registers the sensitive-content channel itself, on the window the app draws in.
		MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This is the app's own engine, not the test bus, so only channels that MainActivity
		// registers answer here.
		DartExecutor appBus = app.getFlutterEngine().getDartExecutor();
		String sensitive = "flutter/sensitivecontent";
		assertEquals("success null", call(appBus, sensitive, "SensitiveContent.setContentSensitivity", "2"));
		assertEquals("success 2", call(appBus, sensitive, "SensitiveContent.getContentSensitivity", null));
		// Sensitivity 2 reaches the decor view as CONTENT_SENSITIVITY_NOT_SENSITIVE.
		assertEquals(View.CONTENT_SENSITIVITY_NOT_SENSITIVE, app.getWindow().getDecorView().getContentSensitivity());
		// Setting 7 still answers success, but reading the value back then gives 0.
		assertEquals("success null", call(appBus, sensitive, "SensitiveContent.setContentSensitivity", "7"));
		assertEquals("success 0", call(appBus, sensitive, "SensitiveContent.getContentSensitivity", null));
		assertEquals("success true", call(appBus, sensitive, "SensitiveContent.isSupported", null));
		assertEquals("notImplemented", call(appBus, sensitive, "SensitiveContent.bogus", null));
	}
}
