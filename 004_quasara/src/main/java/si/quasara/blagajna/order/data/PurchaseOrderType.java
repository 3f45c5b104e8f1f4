/*
 * Lists the kinds of purchase order and decides, for each kind, whether it is offered to users and
 * whether it may issue receipt documents or invoices.
 */
package si.quasara.blagajna.order.data;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.i18n.Localized;

public enum PurchaseOrderType implements Localized {
	PURCHASE,
	CONSIGNMENT_PURCHASE,
	CONSIGNMENT_INVOICE,
	GROUP;

	@Override
	public String toLocalizedString() {
		return I18n.i18n("PurchaseOrderType." + name());
	}

	@Override
	public String toString() {
		return toLocalizedString();
	}

	/**
	 * toString returns the localized label, so this is the way to get the constant's plain name.
	 */
	public String toOriginalString() {
		return super.toString();
	}

	/**
	 * GROUP is never offered; the consignment types appear only when the inward consignment module
	 * is enabled.
	 */
	public static PurchaseOrderType[] getAvailableTypesBasedOnSettings() {
		return GlobalSettings.getInstance().isModuleEnabled(
				AdvantikModule.INWARD_CONSIGNMENT) ? new PurchaseOrderType[] {
				PURCHASE, CONSIGNMENT_PURCHASE, CONSIGNMENT_INVOICE }
				: new PurchaseOrderType[] { PURCHASE };
	}

	public boolean canIssueReceiptDocument() {
		return this == PURCHASE;
	}

	public boolean canIssueInvoice() {
		return this == PURCHASE || this == CONSIGNMENT_INVOICE
				|| this == GROUP;
	}
}
