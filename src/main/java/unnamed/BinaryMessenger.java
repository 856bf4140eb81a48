package unnamed;

/** The engine's message bus as the Android side sees it: channels register on it and send events through it. */
public interface BinaryMessenger {
	/** Hands the calls for the named channel to it, or stops them when it is null. */
	void setMessageHandler(String channel, MethodChannel handler);

	/** Sends an event from the Android side to the UI. */
	void emit(String channel, String method, String jsonArguments);
}
