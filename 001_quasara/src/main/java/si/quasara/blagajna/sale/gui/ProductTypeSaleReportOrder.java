package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ProductTypeSaleReportOrder implements Localized {
	/**
	 * BY_AMOUNT orders rows by sold quantity and BY_MONEY_AMOUNT by sold value, both descending;
	 * the others by the product's name, code or barcode.
	 */
	BY_NAME, BY_CODE, BY_BARCODE, BY_AMOUNT, BY_MONEY_AMOUNT;

	@Override
	public String toLocalizedString() {
		return I18n.i18n("ProductTypeSaleReportOrder." + name());
	}
}
