/*
 * Fills the envelope from a stored Invoice. The vendor and purchaser come from the invoice's
 * order: sender and creditor are the vendor, and receiver and debtor are the purchaser. Payment
 * data is read from the invoice itself.
 */
package si.quasara.blagajna.eslog.icl;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.eslog.AbstractEslogInvoice;
import si.quasara.blagajna.eslog.EslogExportOptions;
import si.quasara.blagajna.eslog.EslogPartySummary;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.PaymentReference;

public class IclEnvelope extends AbstractIclEnvelope
{
  private final Invoice invoice;

  public IclEnvelope(Invoice invoice, EslogExportOptions options, File... attachments)
  {
    super(options, attachments);
    // Must be assigned before process(), which calls the getters below at once.
    this.invoice = invoice;
    process();
  }

  protected Date getPaymentDueDate()
  {
    return invoice.getPaymentDueDate();
  }

  protected BigDecimal getUnpaidAmount()
  {
    // An invoice paid with delayed payment is billed for its whole gross total; any other invoice
    // is billed for its remaining unpaid amount.
    Money unpaidAmount = invoice.isPaidWithDelayedPayment() ? invoice.getGrossTotal() : invoice.getUnpaidAmount();
    return unpaidAmount.getAmount();
  }

  protected boolean isPaid()
  {
    return invoice.isPaid();
  }

  protected String getFullNumber()
  {
    return invoice.getNumber().getFullNumber();
  }

  protected EslogPartySummary getReceiver()
  {
    return AbstractEslogInvoice.getEslogPartySummary(invoice.getOrder().getPurchaser());
  }

  protected EslogPartySummary getSender()
  {
    return AbstractEslogInvoice.getEslogPartySummary(invoice.getOrder().getVendor());
  }

  protected EslogPartySummary getCreditor()
  {
    return AbstractEslogInvoice.getEslogPartySummary(invoice.getOrder().getVendor());
  }

  protected EslogPartySummary getDebtor()
  {
    return AbstractEslogInvoice.getEslogPartySummary(invoice.getOrder().getPurchaser());
  }

  protected PaymentReference getPaymentReference()
  {
    return invoice.getPaymentReference();
  }

  protected String getCurrencyCode()
  {
    return invoice.getGrossTotal().getCurrency().getCode();
  }
}
