// Stands in for the UI engine: it only holds the message bus the app registers its channels on.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
	private final DartExecutor dartExecutor = new DartExecutor();

	public DartExecutor getDartExecutor() {
		return dartExecutor;
	}
}
