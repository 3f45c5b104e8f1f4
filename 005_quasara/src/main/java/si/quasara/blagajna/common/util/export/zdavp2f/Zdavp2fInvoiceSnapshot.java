/*
 * A read-only view of one invoice with everything a ZDavP-2f export row uses. It covers the parts
 * of the invoice number, the vendor and purchaser, the VAT bases and totals for each rate and
 * category, and the split between card, cash and other payments. It also covers the timestamps,
 * the fiscal codes, the amendment and void data, the sales book numbers and the printable lines.
 * The getters under the header marker come first; the rest describe amendments and line printing.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;

public interface Zdavp2fInvoiceSnapshot {

    //glava
    String getNumber();

    /**
     * Unlike the other getters, this one takes a full invoice number and a position as input.
     */
    String getInvoiceNumberPart(String fullInvoiceNumber, int pos);

    String getInvoiceNumberBusinessUnitPart();

    String getInvoiceNumberWorkstationIdPart();

    String getInvoiceNumberSequencePart();

    String getWorkstationName();

    String getVendorName();

    String getPurchaserName();

    String getPurchaserVatId();

    Money getGrossTotal();

    Money getLoVatTotal();

    Money getHiVatTotal();

    Money getHiVatBase();

    Money getLoVatBase();

    Money getTaxFreeBase();

    Money getNonTaxableBase();

    Money getReverseChargeTaxBase();

    Money getFlatRateCompansationRateVatBase();

    Money getFlatRateCompansationRateVatTotal();

    Money getCardPayment();

    Money getCashPayment();

    Money getOtherPayment();

    Date getInvoiceTimestamp();

    String getSalesAgentPublicName();

    String getSalesAgentTaxNumber();

    boolean isInvoiceFiscalisedWithDelay();

    boolean isAmendSnapshot();

    /**
     * Returns the Invoice entity itself rather than another snapshot.
     */
    Invoice findReplacedInvoice();

    boolean isVoidOrder();

    String getAmendReason();

    String getAmendType();

    String getAmendPersonFullName();

    Date getAmendTimestamp();

    boolean shouldPrintOrderLines();

    boolean isCancelled();

    List<InvoiceSnapshotLine> getLinesForPrint();

    boolean isAmountShown();

    boolean isPaymentAmountShown();

    String getAmendPersonUsername();

    String getZoi();

    String getEor();

    String getSalesBookInvoiceNumber();

    String getSalesBookSetNumber();

    String getSalesBookSerialNumber();
}
