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

import q1.i_2;
import q1.j_2;

public class DartExecutor {
    private final Map<String, j_2.c_2> handlers = new HashMap<>();
    /** Calls that Android sent to Dart with j_2.c, per channel name, in the order they were sent. */
    public final Map<String, List<i_2>> sentToDart = new HashMap<>();

    /** The binary messenger that method channels are built on: here the executor itself. */
    public DartExecutor k() {
        return this;
    }

    public void setMethodCallHandler(String channel, j_2.c_2 handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, i_2 call) {
        sentToDart.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
    }

    /** Delivers a method call from Dart; a channel without a handler answers not implemented. */
    public void invokeFromDart(String channel, String method, Object arguments, j_2.d_2 reply) {
        j_2.c_2 handler = handlers.get(channel);
        if (handler == null) {
            reply.c();
        } else {
            handler.a(new i_2(method, arguments), reply);
        }
    }
}
