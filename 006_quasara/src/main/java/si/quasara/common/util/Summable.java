/*
 * Values that combine with another of the same type and return the sum as a value.
 */
package si.quasara.common.util;

public interface Summable<E extends Summable> {
    public E add(E e);
}
