/*
 * Static runtime checks that throw unchecked exceptions with a descriptive message when a
 * condition fails.
 */
package si.quasara.common;

public class Assert {

    public static void notNull(Object variable, String variableName) {
        if (variable == null) {
            throw new NullPointerException(variableName + " should not be null");
        }
    }

    public static void unreachable() {
        throw new RuntimeException("it should never come to this");
    }

    public static void equal(Object o1, Object o2) {
        // equals is called on o1, so a null o1 throws NullPointerException instead of this
        // message.
        if (!o1.equals(o2)) {
            throw new RuntimeException("objects are not equal: o1=" + o1 + "; o2=" + o2);
        }
    }
}
