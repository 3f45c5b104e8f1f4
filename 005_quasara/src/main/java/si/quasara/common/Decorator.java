/*
 * Callback contract that applies some change to one given element.
 */
package si.quasara.common;

public interface Decorator<E> {
	public void decorate(E element);
}
