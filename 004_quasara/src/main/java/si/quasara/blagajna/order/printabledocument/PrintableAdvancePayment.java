/*
 * Extends the common printable-document contract with what an advance payment print needs: its
 * document, the money paid, tax lines, order lines and a flag telling whether order lines are
 * shown.
 */
package si.quasara.blagajna.order.printabledocument;

import java.util.Collection;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.TaxLine;

public interface PrintableAdvancePayment extends PrintableDocument {

    public AdvancePaymentDocument getAdvancePaymentDocument();
    public boolean isShowOrderLines();
    public Money getMoneyPaid();
    public Collection<TaxLine> getTaxLines();
    public Collection<OrderLine> getOrderLines();
}
