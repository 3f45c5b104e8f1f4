/*
 * Shorthand factory that builds a NullSafeEqualsExpression from a property name and a value.
 */
package si.quasara.common.data;

import si.quasara.common.NullSafeEqualsExpression;

public class MgExpression {
    public static NullSafeEqualsExpression eq(String propertyName, Object value) {
        return new NullSafeEqualsExpression(propertyName, value);
    }
}
