/*
 * Adapts an invoice snapshot to the e-invoice builder inherited from AbstractEslogInvoice. The
 * constructor stores the snapshot and calls process(), and each overridden getter answers from
 * that snapshot or from the default party. Lines and per-rate tax lines are mapped from snapshot
 * data, totals are wrapped in Money, and the invoice is reported as wholly unpaid. The two static
 * helpers, the due-date calculation and the purchaser conversion, are also used by
 * GastrodatIclEnvelope so that both documents agree.
 */
package si.quasara.blagajna.eslog.gastrodat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.export.zdavp2f.GastrodatInvoiceSnapshot;
import si.quasara.blagajna.common.util.export.zdavp2f.GastrodatInvoiceSnapshots;
import si.quasara.blagajna.common.util.export.zdavp2f.InvoiceSnapshotLine;
import si.quasara.blagajna.common.util.gastrodat.GastrodatParty;
import si.quasara.blagajna.eslog.AbstractEslogInvoice;
import si.quasara.blagajna.eslog.EslogDocumentType;
import si.quasara.blagajna.eslog.EslogInvoiceLine;
import si.quasara.blagajna.eslog.EslogPartySummary;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.party.dao.BankDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public class GastrodatEslogInvoice extends AbstractEslogInvoice
{
  private final GastrodatInvoiceSnapshot snapshot;

  public GastrodatEslogInvoice(GastrodatInvoiceSnapshot snapshot)
  {
    // The snapshot is assigned before process() because every override below reads it; any of them
    // reached during process() would otherwise see null.
    this.snapshot = snapshot;
    process();
  }

  @Override
  protected GeographicAddress getVendorsMainGeographicAddress()
  {
    return Party.defaultParty().getMainGeographicAddress();
  }

  @Override
  protected List<EslogInvoiceLine> getLines()
  {
    // Builds one line per snapshot line, in snapshot order. The net total with both discounts
    // fills two consecutive arguments, the slot after the product name gets an empty string, and
    // the last argument is null.
    List<EslogInvoiceLine> lines = new ArrayList<EslogInvoiceLine>();

    for (InvoiceSnapshotLine snapshotLine : snapshot.getLines())
    {
      lines.add(new EslogInvoiceLine(
        snapshotLine.getProductName(),
        "",
        snapshotLine.getQuantity().getAmount(),
        snapshotLine.getNetUnitPrice().getAmount(),
        snapshotLine.getTaxType().getPercentage(),
        snapshotLine.getQuantity().getMetric().getCode(),
        snapshotLine.getNetTotalWithBothDiscounts(),
        snapshotLine.getNetTotalWithBothDiscounts(),
        snapshotLine.getGrossTotalWithBothDiscounts(),
        snapshotLine.getTaxTotal(),
        null
      ));
    }

    return lines;
  }

  @Override
  protected Collection<TaxLine> getTaxLines()
  {
    List<TaxLine> taxLines = new ArrayList<TaxLine>();

    // Buckets are added high, then low, then non-taxable. The non-taxable bucket carries a zero
    // VAT amount, so its line equals its base.
    addTaxLine(taxLines, snapshot.getHiVatBase(), snapshot.getHiVatTotal(), GastrodatInvoiceSnapshots.HI_VAT_TAX_TYPE);
    addTaxLine(taxLines, snapshot.getLoVatBase(), snapshot.getLoVatTotal(), GastrodatInvoiceSnapshots.LO_VAT_TAX_TYPE);
    addTaxLine(taxLines, snapshot.getNonTaxableBase(), new Money(BigDecimal.ZERO), GastrodatInvoiceSnapshots.ZERO_VAT_TAX_TYPE);

    return taxLines;
  }

  private void addTaxLine(List<TaxLine> taxLines, Money base, Money vatTotal, TaxType taxType)
  {
    // A null or zero base means no sales at that rate, so no tax line is produced; when all three
    // bases are empty the result is an empty list.
    if (base == null || base.isZero())
    {
      return;
    }

    // The line holds base plus VAT, the gross amount for the rate: a base of 100.00 with VAT of
    // 22.00 gives a TaxLine of 122.00.
    taxLines.add(new TaxLine(taxType, base.add(vatTotal)));
  }

  @Override
  protected Long getInvoiceNumber()
  {
    // Both the numeric and the full invoice number come from the snapshot's invoice id, so they
    // always match.
    return snapshot.getInvoiceId();
  }

  @Override
  protected String getInvoiceFullNumber()
  {
    return String.valueOf(snapshot.getInvoiceId());
  }

  @Override
  protected String getCustomerPurchaseOrderReference()
  {
    return null;
  }

  @Override
  protected EslogDocumentType getDocumentType()
  {
    return EslogDocumentType.INVOICE;
  }

  @Override
  protected Money getGrossTotal()
  {
    return new Money(snapshot.getTotalGrossAmount());
  }

  @Override
  protected Money getNetTotal()
  {
    return new Money(snapshot.getTotalNetAmount());
  }

  @Override
  protected Money getGrossTotalWithoutDiscounts()
  {
    // The snapshot keeps no total without discounts, so the gross total is reused.
    return getGrossTotal();
  }

  @Override
  protected Money getUnpaidAmount()
  {
    // The snapshot has no payment state, so the whole gross total is reported as unpaid.
    return getGrossTotal();
  }

  @Override
  protected EslogPartySummary getPurchaser()
  {
    return generatePurchaser(snapshot.getPurchaser());
  }

  static Date generatePaymentDueDate(GastrodatInvoiceSnapshot snapshot)
  {
    // The due date is the invoice timestamp moved forward by the snapshot's due days; a timestamp
    // on the 1st with 30 days gives the 31st of a 31-day month.
    return DateUtils.addDays(snapshot.getInvoiceTimestamp(), snapshot.getPaymentDueDays());
  }

  static EslogPartySummary generatePurchaser(GastrodatParty purchaser)
  {
    // An address line is required. A null or empty one stops the export with a user message that
    // names the purchaser.
    if (purchaser.getAddressLine() == null || purchaser.getAddressLine().isEmpty())
    {
      throw new UserException(I18n.i18n("GastrodatEslogInvoice.AddressShouldBeSet", "Address should be set for {0}.", new Object[]{purchaser.getName()}));
    }

    // A dedicated session is opened just for the bank lookup by SWIFT and is closed in finally, so
    // it is released even when construction throws.
    Session session = HibernateUtils.createSession();

    try
    {
      // The party gets the full name and a main address whose post line is the zip code and city
      // joined by one space. It also gets a bank account made from the bank found by SWIFT plus
      // the IBAN, the VAT number and the EMSO value.
      return new EslogPartySummary(
        purchaser.getFullName(),
        GeographicAddress.getGeographicAddress(
          GeographicAddressType.MAIN,
          purchaser.getAddressLine(),
          Country.getCountryByCode(purchaser.getCountryCode()),
          purchaser.getZipCode() + " " + purchaser.getCity()
        ),
        new BankAccount(BankDAO.getInstance(session).findBySwift(purchaser.getSwift()), purchaser.getIban()),
        purchaser.getVatNumber(),
        purchaser.getEmso()
      );
    }
    finally
    {
      session.close();
    }
  }

  @Override
  protected EslogPartySummary getVendor()
  {
    // The vendor is always the default party, converted through the shared summary helper.
    return getEslogPartySummary(PartySummary.create(Party.defaultParty()));
  }

  @Override
  protected PaymentReference getPaymentReference()
  {
    return null;
  }

  @Override
  protected Date getPaymentDueDate()
  {
    return generatePaymentDueDate(snapshot);
  }

  @Override
  protected Date getDispatchDate()
  {
    // Dispatch is reported at the invoice timestamp.
    return getDocumentTimestamp();
  }

  @Override
  protected Date getDocumentTimestamp()
  {
    return snapshot.getInvoiceTimestamp();
  }
}
