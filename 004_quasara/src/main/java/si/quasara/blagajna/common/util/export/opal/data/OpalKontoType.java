/*
 * Kinds of account codes for Opal settings, each with a label looked up under "OpalKontoType."
 * plus its constant name.
 */
package si.quasara.blagajna.common.util.export.opal.data;

import si.quasara.blagajna.common.I18n;

public enum OpalKontoType {

	DOMESTIC_INVOICE_TOTAL, FOREIGN_INVOICE_TOTAL,

	DOMESTIC_PRODUCTS_NET_AMOUNT, FOREIGN_PRODUCTS_NET_AMOUNT, DOMESTIC_SERVICES_NET_AMOUNT,
	FOREIGN_SERVICES_NET_AMOUNT;

	public String toLocalizedString() {
		return I18n.i18n("OpalKontoType." + this.name());
	}

}
