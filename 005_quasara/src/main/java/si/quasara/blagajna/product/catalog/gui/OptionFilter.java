/*
 * Predicate that decides whether a given object is accepted as an option.
 */
package si.quasara.blagajna.product.catalog.gui;

public interface OptionFilter<T> {

    public boolean accept(T object);

}
