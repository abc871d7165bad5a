/*
 * Stand-in for the Flutter embedding's method call: a method name and its arguments.
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** One argument out of a Map of arguments, or null when there are none. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // A JSONObject argument fails here; Flutter's MethodCall reads those too.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
