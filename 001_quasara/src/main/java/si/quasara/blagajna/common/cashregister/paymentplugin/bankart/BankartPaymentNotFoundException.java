/*
 * Unchecked exception reporting that the invoice with the given document number holds no Bankart
 * payment.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import si.quasara.blagajna.order.gui.DocumentNumber;

public class BankartPaymentNotFoundException extends RuntimeException {

    public BankartPaymentNotFoundException(DocumentNumber invoiceNumber) {
        super("There is no Bankart payment in invoice " + invoiceNumber);
    }
}
