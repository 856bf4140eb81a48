// Stands in for the UI engine's activity base class: it makes the engine when created and lets the
// app register its channels in configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
	private FlutterEngine engine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		engine = new FlutterEngine();
		configureFlutterEngine(engine);
	}

	/** The app overrides this to register its method channels. */
	public void configureFlutterEngine(FlutterEngine engine) {
	}

	public FlutterEngine getFlutterEngine() {
		return engine;
	}
}
