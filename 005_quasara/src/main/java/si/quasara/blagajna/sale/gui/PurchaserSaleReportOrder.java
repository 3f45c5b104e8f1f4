/*
 * Sort orders for the purchaser sale report. Each one is localized under a key prefixed with its
 * enum name.
 */
package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum PurchaserSaleReportOrder implements Localized {
	BY_PURCHASER_NAME, BY_MONEY_AMOUNT;

	@Override
	public String toLocalizedString() {
		return I18n.i18n("PurchaserSaleReportOrder." + name());
	}
}
