/*
 * Types of special receipt, each flagged as a null receipt or not and shown through a localized
 * label. START, MONTH, YEAR, SUM and CLOSE are null receipts. VOID and TRAINING are not.
 */
package si.quasara.blagajna.order.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum SpecialInvoiceType implements Localized {

	START(true), MONTH(true), YEAR(true), SUM(true), CLOSE(true), VOID(false), TRAINING(false);

	private boolean nullReceipt;

	private SpecialInvoiceType(boolean nullReceipt) {
		this.nullReceipt = nullReceipt;
	}

	public boolean isNullReceipt() {
		return nullReceipt;
	}

	public String toLocalizedString() {
		return I18n.i18n("SpecialInvoiceType." + name());
	}

	/**
	 * Returns the localized label, so the constant name is available only through name().
	 */
	@Override
	public String toString() {
		return toLocalizedString();
	}
}
