/*
 * Five sales-type constants; the row writer outputs each one's name.
 */
package si.quasara.blagajna.common.util.export.gstock;

public enum GStockSalesType {
	
	SALE,
	REPRESENTATION,
	CONSUMPTION,
	WRITE_OFF,
	INTERNAL_CONSUMPTION;

}
