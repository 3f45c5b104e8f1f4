package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum UserSaleReportOrder implements Localized {
	/**
	 * BY_MONEY_AMOUNT orders rows by sold value; BY_SALES_AGENT_NAME by the sales agent's name.
	 */
	BY_SALES_AGENT_NAME, BY_MONEY_AMOUNT;

	@Override
	public String toLocalizedString() {
		return I18n.i18n("UserSaleReportOrder." + name());
	}
}
