// Stands in for the UI engine's message bus (its Dart side is not part of this project). It plays
// the Dart side: send() delivers a call to the channel registered under that name and hands on the
// reply as text; events from the Android side go to the listener set with listen().
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import unnamed.Callback;
import unnamed.MessageBus;
import unnamed.MethodChannel;

public class DartExecutor implements MessageBus {
	private final Map<String, MethodChannel> channels = new HashMap<>();
	private Callback<String> events;

	@Override
	public void setMessageHandler(String channel, MethodChannel handler) {
		if (handler == null) {
			channels.remove(channel);
		} else {
			channels.put(channel, handler);
		}
	}

	/** The reply is "success <json>", "error <code> <message> <details json>" or "notImplemented". */
	public void send(String channel, String method, String jsonArguments, Callback<String> reply) {
		MethodChannel target = channels.get(channel);
		if (target == null) {
			reply.invoke("notImplemented");
		} else {
			target.receive(method, jsonArguments, reply);
		}
	}

	/** Events reach the listener as "event <channel> <method> <json>"; without one they are dropped. */
	public void listen(Callback<String> events) {
		this.events = events;
	}

	@Override
	public void emit(String channel, String method, String jsonArguments) {
		if (events != null) {
			events.invoke("event " + channel + " " + method + " " + jsonArguments);
		}
	}
}
