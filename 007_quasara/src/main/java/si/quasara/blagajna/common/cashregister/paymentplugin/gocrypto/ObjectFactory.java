/*
 * Builds the GoCrypto payment request for an invoice.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto;

import java.util.List;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.gocrypto.dto.Currency;
import si.quasara.gocrypto.dto.PaymentRequest;

/**
 *
 * Use it to prepare payment request objects.
 */
public class ObjectFactory {

    public PaymentRequest createPaymentRequest(Money grossTotal, Invoice invoice, List<OrderLine> orderLines) {
        // The request is always in EUR, carries the raw amount of the given Money, and is
        // identified by the invoice's full number.
        return new PaymentRequest(Currency.EUR, grossTotal.getAmount(), invoice.getNumber().getFullNumber());
    }
}
