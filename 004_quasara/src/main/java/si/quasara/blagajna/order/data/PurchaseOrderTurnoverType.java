package si.quasara.blagajna.order.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum PurchaseOrderTurnoverType implements Localized {

	LOCAL, // local purchase
	LOCAL_WITH_REVERSE_VAT, // local purchase with reverse VAT obligation
	INTRA_COMMUNITY_ACQUISITION,
	IMPORT;

	@Override
	public String toLocalizedString() {
		// The label key is "PurchaseOrderTurnoverType." plus the constant name, so renaming a
		// constant needs a new key.
		return I18n.i18n("PurchaseOrderTurnoverType." + name());
	}
}
