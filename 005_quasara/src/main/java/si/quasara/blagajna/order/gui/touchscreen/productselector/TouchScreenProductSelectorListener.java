/*
 * Listener notified when a product selector's mode changes.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector;

import java.util.EventListener;

public interface TouchScreenProductSelectorListener extends EventListener {
	public void modeChanged();
}
