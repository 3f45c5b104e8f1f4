/*
 * Lists the kinds of sales and stock documents and derives, for each kind, localized labels from
 * message keys built from the constant name, whether document numbering applies, whether purchase
 * products may appear on it and whether it changes inventory. One static flag, false until
 * setAllowSellingProductTypes is called, is shared by every constant and widens
 * mayContainPurchaseProducts at runtime.
 */
package si.quasara.blagajna.sale;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum DocumentType implements Localized {
	SALES_ORDER,
	WORK_ORDER,
	INVOICE,
	DISPATCH_DOCUMENT,
	INTERNAL_CONSUMPTION,
	CONSUMPTION,
	REPRESENTATION,
	WRITE_OFF,
	ADVANCE_PAYMENT,
	QUOTATION,
	INTERNAL_ORDER,
	PURCHASE_ORDER,
	RECEIPT_DOCUMENT,
	RECEIVED_INVOICE,
	CONSIGNMENT,
	REVERSE,
	REVERSE_RETURN,
	LEASE,
	LEASE_RETURN,
	BOOKKEEPING_DOCUMENT,
	INVENTORY_TRANSFER,
	DUNNING_LETTER,
	ADMISSION_OF_DEBT,
	SALES_ORDER_DRAFT;

	private static boolean sellingProductTypesEnabled = false;

	public String toLocalizedString() {
		return toLocalizedString(false);
	}

	public String toLocalizedString(boolean plural) {
		// The key is "DocumentType." plus the constant name, with ".plural" appended when plural
		// is true; for example, INVOICE in plural gives DocumentType.INVOICE.plural. Renaming a
		// constant therefore changes its message key.
		return I18n.i18n("DocumentType." + name() + (plural ? ".plural" : ""));
	}

	public String toShortLocalizedString() {
		return I18n.i18n("DocumentTypeShortName." + name());
	}

	public boolean canHaveDocumentNumbering() {
		switch (this) {
			case ADVANCE_PAYMENT:
			case CONSIGNMENT:
			case DISPATCH_DOCUMENT:
			case INVOICE:
			case PURCHASE_ORDER:
			case QUOTATION:
			case RECEIPT_DOCUMENT:
			case RECEIVED_INVOICE:
			case SALES_ORDER:
			case BOOKKEEPING_DOCUMENT:
			case INVENTORY_TRANSFER:
			case WORK_ORDER:
				return true;
			default:
				return false;
		}
	}

	public boolean mayContainPurchaseProducts() {
		// INVOICE and DISPATCH_DOCUMENT qualify only while the shared static flag is set, so the
		// answer for them can change between calls.
		return this == WRITE_OFF
				|| this == CONSUMPTION
				|| this == INTERNAL_CONSUMPTION
				|| (sellingProductTypesEnabled && (this == INVOICE || this == DISPATCH_DOCUMENT));
	}

	public static boolean isSellingProductTypesEnabled() {
		return sellingProductTypesEnabled;
	}

	public static void setAllowSellingProductTypes(boolean allow) {
		sellingProductTypesEnabled = allow;
	}

	public boolean affectsInventory() {
		return this.equals(DISPATCH_DOCUMENT) || this.equals(RECEIPT_DOCUMENT);
	}
	
	public enum InvoiceType implements Localized {
		INVOICE,
		CREDIT_NOTE;

		public String toLocalizedString() {
			return toLocalizedString(false);
		}

		public String toLocalizedString(boolean plural) {
			return I18n.i18n("DocumentType.InvoiceType." + name() + (plural ? ".plural" : ""));
		}
	}
}
