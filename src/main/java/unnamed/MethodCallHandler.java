package unnamed;

/** Answers the calls of one method channel. */
public interface MethodCallHandler {
	void handleMethodCall(MethodCall call, MethodResult result);
}
