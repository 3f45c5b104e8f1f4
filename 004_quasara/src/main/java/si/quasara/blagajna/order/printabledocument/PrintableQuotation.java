/*
 * Adds access to the quotation being printed to the common printable-document contract.
 */
package si.quasara.blagajna.order.printabledocument;

import si.quasara.blagajna.order.data.Quotation;

public interface PrintableQuotation extends PrintableDocument {

    public Quotation getQuotation();
}
