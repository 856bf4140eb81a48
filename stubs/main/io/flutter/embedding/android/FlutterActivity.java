// Stands in for the UI engine's activity base class: it makes the engine when created, registers the
// engine's own sensitive-content channel on its window, and lets the app register its channels in
// configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

import unnamed.MultiTypeHandler;
import unnamed.SensitiveContentChannel;

public class FlutterActivity extends Activity {
	private FlutterEngine engine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		engine = new FlutterEngine();
		new MultiTypeHandler(engine.getDartExecutor(), 0).delegate = new SensitiveContentChannel(getWindow().getDecorView());
		configureFlutterEngine(engine);
	}

	/** The app overrides this to register its method channels. */
	public void configureFlutterEngine(FlutterEngine engine) {
	}

	public FlutterEngine getFlutterEngine() {
		return engine;
	}
}
