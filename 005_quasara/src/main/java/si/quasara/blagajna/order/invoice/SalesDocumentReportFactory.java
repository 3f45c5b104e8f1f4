/*
 * Maps a printable sales document to the A4 report that lays it out. It tests the document's
 * runtime type against each known kind in turn and casts it to that kind for the matching report's
 * constructor. The prices-visible flag goes unchanged to whichever report is built.
 */
package si.quasara.blagajna.order.invoice;

import si.quasara.blagajna.order.data.event.ConsignmentEvent;
import si.quasara.blagajna.order.printabledocument.PrintableAdvancePayment;
import si.quasara.blagajna.order.printabledocument.PrintableDispatchDocument;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.order.printabledocument.PrintableLease;
import si.quasara.blagajna.order.printabledocument.PrintableOrderConfirmation;
import si.quasara.blagajna.order.printabledocument.PrintableQuotation;
import si.quasara.blagajna.order.printabledocument.PrintableReturnLease;
import si.quasara.blagajna.order.printabledocument.PrintableReturnReverse;
import si.quasara.blagajna.order.printabledocument.PrintableReverse;

/**
 * Picks the A4 report of a sales document other than an invoice by the kind of document; any other
 * document gets the general sales document report.
 */
public class SalesDocumentReportFactory {

	/**
	 * The tests run in this order and the first match wins, so a document that is an instance of
	 * two listed kinds gets the report of the earlier one. A null document fails every instanceof
	 * test and reaches the general report at the end.
	 */
	public static ReceiptMasterReport create(PrintableDocument document, boolean pricesVisible) {
		if (document instanceof PrintableDispatchDocument) {
			return new A4DispatchDocument((PrintableDispatchDocument) document, pricesVisible);
		} else if (document instanceof PrintableQuotation) {
			return new A4Quotation((PrintableQuotation) document, pricesVisible);
		} else if (document instanceof PrintableOrderConfirmation) {
			return new A4OrderConfirmation((PrintableOrderConfirmation) document, pricesVisible);
		} else if (document instanceof PrintableAdvancePayment) {
			return new A4AdvancePaymentDocument((PrintableAdvancePayment) document, pricesVisible);
		} else if (document instanceof PrintableLease) {
			return new A4Lease((PrintableLease) document, pricesVisible);
		} else if (document instanceof PrintableReturnLease) {
			return new A4ReturnLease((PrintableReturnLease) document, pricesVisible);
		} else if (document instanceof PrintableReverse) {
			return new A4Reverse((PrintableReverse) document, pricesVisible);
		} else if (document instanceof PrintableReturnReverse) {
			return new A4ReturnReverse((PrintableReturnReverse) document, pricesVisible);
		} else if (document instanceof ConsignmentEvent) {
			return new A4Consignment((ConsignmentEvent) document, pricesVisible);
		}
		// Fallback for every kind not tested above, typed with PrintableDocument itself as its
		// document type.
		return new SalesDocumentReport<PrintableDocument>(document, pricesVisible);
	}
}
