/*
 * Names three kinds of inventory difference report as enum constants.
 */
package si.quasara.blagajna.inventory.gui;

public enum InventoryDifferenceReportType {
	RESTAURANT_INTERNAL, RESTAURANT_OFFICIAL, STORE
}
