/*
 * Accumulates Summable values: value is null until the first add stores its argument, and each
 * later add replaces it with value.add(summable).
 */
package si.quasara.common.util;

public class Sum<E extends Summable<E>> {
    private E value;

    public Sum() {
    }

    public Sum(E value) {
        this.value = value;
    }

    public void add(E summable) {
        value = value == null ? summable : value.add(summable);
    }

    public E getValue() {
        return value;
    }
}
