/*
 * Callback for a change of purchaser, given both the previous and the new party summary.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderlinestable;

import java.util.EventListener;

import si.quasara.blagajna.party.data.common.PartySummary;

public interface PurchaserChangedListener extends EventListener {

	void purchaserChanged(PartySummary oldPurchaser, PartySummary newPurchaser);
	
}
