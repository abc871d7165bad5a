/*
 * Stand-in for the Flutter engine's Dart executor and its binary messenger. The Dart code is not
 * here, so this class is also the engine's side of the method channels: invokeFromDart delivers a
 * call from Dart to the channel's handler, and sentToDart keeps what Android sends to Dart.
 */
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /**
     * Calls that Android sent to Dart with MethodChannel.invokeMethod, per channel name, in the
     * order they were sent.
     */
    public final Map<String, List<MethodCall>> sentToDart = new HashMap<>();

    /** The binary messenger that method channels are built on: here the executor itself. */
    public DartExecutor getBinaryMessenger() {
        // In Flutter this gives a separate BinaryMessenger carrying encoded bytes; here the
        // executor itself stores handlers and records calls by channel name.
        return this;
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call) {
        sentToDart.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
    }

    /** Delivers a method call from Dart; a channel without a handler answers not implemented. */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }
}
