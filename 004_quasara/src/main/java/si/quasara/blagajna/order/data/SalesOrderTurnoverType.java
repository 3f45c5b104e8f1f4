/*
 * Classifies an order's turnover for tax purposes. Each constant's label is looked up under the
 * key "SalesOrderTurnoverType." plus its name.
 */
package si.quasara.blagajna.order.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum SalesOrderTurnoverType implements Localized {

	TAXABLE, NONTAXABLE, TAX_FREE, INTRA_COMMUNITY_ACQUISITION, EXPORT, REVERSE_CHARGE_VAT, REVERSE_CHARGE_VAT_LOW_TAX_RATE;

	public String toLocalizedString() {
		return I18n.i18n("SalesOrderTurnoverType." + name());
	}

}
