/*
 * Declares a runnable unit of payment-plugin work that exposes the invoice and payment it handles,
 * can be cancelled, and can print a terminal slip.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;

public interface PaymentPluginTask extends Runnable {

    public long getInvoiceId();
    public Invoice getInvoice();
    public boolean cancel();
    public Payment getPayment();
    public void printSlip(ElectronicPaymentSlip slip);

}
