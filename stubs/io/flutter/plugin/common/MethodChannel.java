/*
 * Stand-in for the Flutter embedding's method channel: a named channel over the engine's messenger.
 */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class MethodChannel {
    /** Handles the method calls that arrive on a channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one method call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final DartExecutor messenger;
    private final String name;

    public MethodChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler for calls from Dart. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Sends a method call to Dart. */
    public void invokeMethod(String method, Object arguments) {
        // Only records the call in sentToDart; unlike Flutter, nothing is encoded or reaches Dart
        // code.
        messenger.send(name, new MethodCall(method, arguments));
    }
}
