/*
 * Supplies the envelope builder in AbstractIclEnvelope with data from an invoice snapshot. Sender
 * and creditor are the default party, and receiver and debtor are the snapshot purchaser. The due
 * date and the purchaser conversion reuse the static helpers of GastrodatEslogInvoice, so the
 * envelope and the invoice agree.
 */
package si.quasara.blagajna.eslog.gastrodat;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.export.zdavp2f.GastrodatInvoiceSnapshot;
import si.quasara.blagajna.eslog.AbstractEslogInvoice;
import si.quasara.blagajna.eslog.EslogExportOptions;
import si.quasara.blagajna.eslog.EslogPartySummary;
import si.quasara.blagajna.eslog.icl.AbstractIclEnvelope;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;

public class GastrodatIclEnvelope extends AbstractIclEnvelope
{
  private final GastrodatInvoiceSnapshot snapshot;

  public GastrodatIclEnvelope(GastrodatInvoiceSnapshot snapshot, EslogExportOptions options, File... attachments)
  {
    super(options, attachments);
    // Must be set before process(), which immediately calls the getters below, and each of them
    // reads the snapshot.
    this.snapshot = snapshot;
    process();
  }

  protected Date getPaymentDueDate()
  {
    return GastrodatEslogInvoice.generatePaymentDueDate(snapshot);
  }

  protected BigDecimal getUnpaidAmount()
  {
    return snapshot.getTotalGrossAmount();
  }

  protected boolean isPaid()
  {
    // Always false, so the must-be-paid code is written as the payment method and the amount is
    // the full gross total.
    return false;
  }

  protected String getFullNumber()
  {
    return String.valueOf(snapshot.getInvoiceId());
  }

  protected EslogPartySummary getReceiver()
  {
    // Each call runs generatePurchaser again, so building one envelope opens two sessions for the
    // bank lookup: one for the receiver and one for the debtor.
    return GastrodatEslogInvoice.generatePurchaser(snapshot.getPurchaser());
  }

  protected EslogPartySummary getSender()
  {
    return AbstractEslogInvoice.getEslogPartySummary(PartySummary.create(Party.defaultParty()));
  }

  protected EslogPartySummary getCreditor()
  {
    return AbstractEslogInvoice.getEslogPartySummary(PartySummary.create(Party.defaultParty()));
  }

  protected EslogPartySummary getDebtor()
  {
    return GastrodatEslogInvoice.generatePurchaser(snapshot.getPurchaser());
  }

  protected PaymentReference getPaymentReference()
  {
    return null;
  }

  protected String getCurrencyCode()
  {
    return Money.getDefaultCurrency().getCode();
  }
}
