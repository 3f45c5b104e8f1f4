/*
 * Option filter whose accept method returns true for every object.
 */
package si.quasara.blagajna.product.catalog.gui;

public class IncludeEverythingFilter<T> implements OptionFilter<T> {
	
	public boolean accept(T o) {
		return true;
	}
	
}
