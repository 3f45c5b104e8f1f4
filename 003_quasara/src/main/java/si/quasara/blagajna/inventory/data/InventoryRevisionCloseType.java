package si.quasara.blagajna.inventory.data;

/**
 * How closing an inventory revision books the difference to the counted stock: as goods sold, or
 * as an inventory difference.
 */
public enum InventoryRevisionCloseType {
	AS_SOLD, AS_DIFFERENCE
}
