/*
 * Stand-in for the Flutter embedding's method call: a method name and its arguments.
 */
package q1;

import java.util.Map;

public final class i_2 {
    /** The method name. */
    public final String a;
    /** The arguments. */
    public final Object b;

    public i_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    /** One argument out of a Map of arguments, or null when there are none. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return b == null ? null : (T) ((Map<?, ?>) b).get(key);
    }
}
