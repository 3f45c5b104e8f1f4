/*
 * Kinds of data the export can produce, each with a localized label.
 */
package si.quasara.blagajna.common.util.export;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ExportDataType implements Localized {
	INVOICES,
	RECEIPTS,
	ORGANIZATIONS,
	VATS, 
	PRODUCT_STOCK_CARDS,
	ZREPORTS,
	GASTRODAT_INVOICES,
	DEBTS,
	RECEIVED_INVOICES,
	ZDAVP_2F,
	GASTRODAT_ZDAVP_2F,
	DISPATCH_DOCUMENTS,
	;
	
	@Override
	public String toLocalizedString() {
		// The key is the constant name with a prefix, e.g. VATS looks up ExportDataType.VATS.
		return I18n.i18n("ExportDataType." + name());
	}
}
