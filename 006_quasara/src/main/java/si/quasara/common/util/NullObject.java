/*
 * Single shared sentinel object; the private constructor keeps INSTANCE the only one.
 */
package si.quasara.common.util;

public class NullObject {

    public static final Object INSTANCE = new NullObject();

    private NullObject() {}
}
