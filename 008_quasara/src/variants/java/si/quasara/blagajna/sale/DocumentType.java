/*
 * Lists the document kinds and gives each a localized name, looked up in I18n with a key built
 * from the constant's name. Each constant also answers per-type questions about numbering,
 * purchase products and inventory. One static flag, shared by every constant, decides whether
 * invoices and dispatch documents may contain purchase products.
 */
package si.quasara.blagajna.sale;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum DocumentType implements Localized {
	SALES_ORDER(),
	WORK_ORDER(),
	INVOICE(),
	DISPATCH_DOCUMENT(),
	INTERNAL_CONSUMPTION(),
	CONSUMPTION(),
	REPRESENTATION(),
	WRITE_OFF(),
	ADVANCE_PAYMENT(),
	QUOTATION(),
	INTERNAL_ORDER(),
	PURCHASE_ORDER(),
	RECEIPT_DOCUMENT(),
	RECEIVED_INVOICE(),
	CONSIGNMENT(),
	REVERSE(),
	REVERSE_RETURN(),
	LEASE(),
	LEASE_RETURN(),
	BOOKKEEPING_DOCUMENT(),
	INVENTORY_TRANSFER(),
	DUNNING_LETTER(),
	ADMISSION_OF_DEBT();
	
	/**
	 * Global mutable state read by mayContainPurchaseProducts. It starts false and changes only
	 * through setAllowSellingProductTypes.
	 */
	private static boolean sellingProductTypesEnabled = false;
	
	public String toLocalizedString() {
		return toLocalizedString(false);
	}
	
	public String toLocalizedString(boolean plural) {
		// Builds a key such as "DocumentType.INVOICE.plural" when plural is true, or
		// "DocumentType.INVOICE" when it is false.
		return I18n.i18n("DocumentType." + name() + (plural ? ".plural" : ""));
	}
	
	public String toShortLocalizedString() {
		return I18n.i18n("DocumentTypeShortName." + name());
	}
	
	/**
	 * Twelve constants return true. Every other constant, including any added later, falls to the
	 * default branch and returns false.
	 */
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
		// Because && binds tighter than ||, INVOICE and DISPATCH_DOCUMENT qualify only while the
		// flag is on. WRITE_OFF, CONSUMPTION and INTERNAL_CONSUMPTION qualify whatever the flag
		// is.
		return this == WRITE_OFF || this == CONSUMPTION || this == INTERNAL_CONSUMPTION
			|| sellingProductTypesEnabled && (this == INVOICE || this == DISPATCH_DOCUMENT);
	}
	
	public static boolean isSellingProductTypesEnabled() {
		return sellingProductTypesEnabled;
	}
	
	public static void setAllowSellingProductTypes(boolean allow) {
		sellingProductTypesEnabled = allow;
	}
	
	public boolean affectsInventory() {
		// Zaenkrat sta to samo prejem blaga in dobava blaga
		return equals(DISPATCH_DOCUMENT) || equals(RECEIPT_DOCUMENT);
	}
	
	public enum InvoiceType implements Localized {
		INVOICE(),
		CREDIT_NOTE();
		
		public String toLocalizedString() {
			return toLocalizedString(false);
		}
		
		public String toLocalizedString(boolean plural) {
			// Uses its own key namespace, for example "DocumentType.InvoiceType.CREDIT_NOTE".
			return I18n.i18n("DocumentType.InvoiceType." + name() + (plural ? ".plural" : ""));
		}
	}
}
