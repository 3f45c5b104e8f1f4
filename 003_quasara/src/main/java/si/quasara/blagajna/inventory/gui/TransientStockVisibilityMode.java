/*
 * The three ways an inventory search can treat transient stock, held by InventoryEntrySearchData.
 */
package si.quasara.blagajna.inventory.gui;

public enum TransientStockVisibilityMode {
    INCLUDED, EXCLUDED, EXCLUSIVE
}
