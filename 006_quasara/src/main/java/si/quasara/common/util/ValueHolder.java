/*
 * Generic getter and setter pair for a single value of type E.
 */
package si.quasara.common.util;

public interface ValueHolder<E> {
	E getValue();
	void setValue(E value);
}
