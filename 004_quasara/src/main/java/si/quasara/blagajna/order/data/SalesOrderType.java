/*
 * Kinds of sales order, each with a localized label and a mapping to the DocumentType that is
 * issued for it. Because toString is overridden to return the localized label, code that needs the
 * stable constant name must call toOriginalString or name() instead.
 */
package si.quasara.blagajna.order.data;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.i18n.Localized;

public enum SalesOrderType implements Localized {
	SALE, CONSUMPTION, INTERNAL_CONSUMPTION, REPRESENTATION, WRITE_OFF, CONSIGNMENT, REVERSE, LEASE, GROUP;

	public String toLocalizedString() {
		// REPRESENTATION gets its own key and default text when the Mediator singleton's isFerlinc
		// check is true. Every other case, and REPRESENTATION otherwise, uses "SalesOrderType."
		// plus the constant name.
		if (equals(REPRESENTATION) && Mediator.getInstance().isFerlinc()) {
			return I18n.i18n("Receipt.FerlincRepresentation", "Interna prenosnica");
		} else {
			return I18n.i18n("SalesOrderType." + name());
		}
	}

	@Override
	public String toString() {
		return toLocalizedString();
	}

	/**
	 * super.toString() is Enum.toString, which returns the constant name (for example
	 * "WRITE_OFF"), not the localized label.
	 */
	public String toOriginalString() {
		return super.toString();
	}

	public DocumentType toDocumentType() {
		switch (this) {
		case REPRESENTATION:
			return DocumentType.REPRESENTATION;
		case WRITE_OFF:
			return DocumentType.WRITE_OFF;
		case CONSUMPTION:
			return DocumentType.CONSUMPTION;
		case CONSIGNMENT:
			return DocumentType.CONSIGNMENT;
		case INTERNAL_CONSUMPTION:
			return DocumentType.INTERNAL_CONSUMPTION;
		case REVERSE:
			return DocumentType.REVERSE;
		case LEASE:
			return DocumentType.LEASE;
		// Only SALE and GROUP reach this branch, so both issue an INVOICE.
		default:
			return DocumentType.INVOICE;
		}
	}

}
