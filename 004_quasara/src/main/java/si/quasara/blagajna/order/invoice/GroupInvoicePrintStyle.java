/*
 * Lists group invoice print layouts, each shown by the text under key "GroupInvoicePrintStyle."
 * plus its constant name.
 */
package si.quasara.blagajna.order.invoice;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum GroupInvoicePrintStyle implements Localized {
	DISPATCHES_AND_LINES, DISPATCHES_ONLY, MERGED_LINES;
	

	@Override
	public String toLocalizedString() {
		return I18n.i18n("GroupInvoicePrintStyle." + name());
	}
}
