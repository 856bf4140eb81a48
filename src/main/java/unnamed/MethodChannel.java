package unnamed;

import org.json.JSONException;

/** A named channel on the message bus: calls from the UI go to its handler, events go out to the UI. */
public class MethodChannel {
	public final BinaryMessenger messenger;
	public final String name;
	public final Codecs codec;
	private MethodCallHandler handler;

	public MethodChannel(BinaryMessenger messenger, String name, Codecs codec) {
		this.messenger = messenger;
		this.name = name;
		this.codec = codec;
	}

	public void setMethodCallHandler(MethodCallHandler handler) {
		this.handler = handler;
		messenger.setMessageHandler(name, handler == null ? null : this);
	}

	/** Sends an event with its arguments, encoded by this channel's codec, to the UI. */
	public void invokeMethod(String method, Object arguments) {
		messenger.emit(name, method, codec.encode(arguments));
	}

	/**
	 * Runs one call from the UI. The reply is handed on as text: "success <json>",
	 * "error <code> <message> <details json>" or "notImplemented". A call the handler fails on
	 * gets an error reply.
	 */
	public void receive(String method, String jsonArguments, Callback<String> reply) {
		MethodResult result = new MethodResult() {
			@Override
			public void success(Object value) {
				reply.invoke("success " + codec.encode(value));
			}

			@Override
			public void error(String code, String message, Object details) {
				reply.invoke("error " + code + " " + message + " " + codec.encode(details));
			}

			@Override
			public void notImplemented() {
				reply.invoke("notImplemented");
			}
		};
		try {
			handler.handleMethodCall(new MethodCall(method, codec.decode(jsonArguments)), result);
		} catch (JSONException | RuntimeException e) {
			result.error("error", String.valueOf(e), null);
		}
	}
}
