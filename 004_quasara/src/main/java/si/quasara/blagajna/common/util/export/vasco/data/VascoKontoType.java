/*
 * Kinds of account codes for Vasco settings, with two purchase amounts beyond the Opal kinds, each
 * labelled via I18n.
 */
package si.quasara.blagajna.common.util.export.vasco.data;

import si.quasara.blagajna.common.I18n;

public enum VascoKontoType {

	DOMESTIC_INVOICE_TOTAL, FOREIGN_INVOICE_TOTAL,

	DOMESTIC_PRODUCTS_NET_AMOUNT, FOREIGN_PRODUCTS_NET_AMOUNT, DOMESTIC_SERVICES_NET_AMOUNT,
	FOREIGN_SERVICES_NET_AMOUNT, PURCHASE_NET_AMOUNT, PURCHASE_GROSS_AMOUNT;

	public String toLocalizedString() {
		return I18n.i18n("VascoKontoType." + this.name());
	}

}
