/*
 * Adds the invoice and a lookup of its accepted payments, with advance payments optionally left
 * out, to the common contract.
 */
package si.quasara.blagajna.order.printabledocument;

import java.util.List;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;

public interface PrintableInvoice extends PrintableDocument {

    public Invoice getInvoice();
    public List<? extends Payment> findAcceptedPayments(boolean excludeAdvancePayments);
}
