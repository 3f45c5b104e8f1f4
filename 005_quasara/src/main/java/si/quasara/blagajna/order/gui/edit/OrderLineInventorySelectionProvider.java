/*
 * Supplies the inventories an order line may use, and one default inventory, for order line
 * editing.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.Collection;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.OrderLine;

public interface OrderLineInventorySelectionProvider {

  Collection<Inventory> getInventories(OrderLine orderLine);
	
  Inventory getDefaultInventory();
	
}
