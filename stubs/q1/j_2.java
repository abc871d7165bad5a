/*
 * Stand-in for the Flutter embedding's method channel: a named channel over the engine's messenger.
 */
package q1;

import io.flutter.embedding.engine.dart.DartExecutor;

public class j_2 {
    /** Handles the method calls that arrive on a channel. */
    public interface c_2 {
        void a(i_2 call, d_2 result);
    }

    /** The reply to one method call. */
    public interface d_2 {
        /** Success. */
        void a(Object result);

        /** Error. */
        void b(String errorCode, String errorMessage, Object errorDetails);

        /** Not implemented. */
        void c();
    }

    private final DartExecutor messenger;
    private final String name;

    public j_2(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler for calls from Dart. */
    public void e(c_2 handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Sends a method call to Dart. */
    public void c(String method, Object arguments) {
        messenger.send(name, new i_2(method, arguments));
    }
}
