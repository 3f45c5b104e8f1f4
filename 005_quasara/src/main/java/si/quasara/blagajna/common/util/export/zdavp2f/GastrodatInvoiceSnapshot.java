/*
 * Turns one Gastrodat payment record, its already converted snapshot lines and an optional
 * purchaser party into the invoice snapshot that the ZDAVP-2F writers read. The invoice id,
 * number, timestamp, totals and payment split come straight from the payment record. The tax sums
 * come from a GastrodatInvoiceTaxesSummary built over the same line list in the constructor. Every
 * field the payment record does not carry (amendment data, ZOI/EOR, sales agent, sales book
 * numbers) returns a fixed empty string, null or false, so the writers leave those columns blank.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.gastrodat.GastrodatInvoicePayment;
import si.quasara.blagajna.common.util.gastrodat.GastrodatParty;
import si.quasara.blagajna.order.data.Invoice;

public class GastrodatInvoiceSnapshot extends AbstractInvoiceSnapshot {

    /**
     * Every snapshot of this class reports these fixed names, whatever the payment holds.
     */
    private static final String DEFAULT_WORKSTATION_NAME = "GASTRODAT";
    private static final String DEFAULT_VENDOR_NAME = "GASTRODAT USER";

    private GastrodatInvoicePayment gastrodatInvoicePayment;
    private GastrodatParty purchaser;
    /**
     * Starts at 30 and changes only through setPaymentDueDays; no other method in this class uses
     * it.
     */
    private int paymentDueDays = 30;

    public GastrodatInvoiceSnapshot(List<InvoiceSnapshotLine> invoiceSnapshotLines, GastrodatInvoicePayment gastrodatInvoicePayment,
                                    GastrodatParty purchaser) {
        super(invoiceSnapshotLines);
        this.gastrodatInvoicePayment = gastrodatInvoicePayment;
        this.purchaser = purchaser;
        // taxesSummary is an inherited field, and it receives the same list reference that went to
        // super, so the tax sums are built from exactly the lines the snapshot holds.
        taxesSummary = new GastrodatInvoiceTaxesSummary(invoiceSnapshotLines);
    }

    public Long getInvoiceId() {
        return gastrodatInvoicePayment.getInvoiceId();
    }

    public BigDecimal getTotalGrossAmount() {
        return gastrodatInvoicePayment.getTotalGrossAmount();
    }

    public BigDecimal getTotalNetAmount() {
        return gastrodatInvoicePayment.getTotalNetAmount();
    }

    public GastrodatInvoicePayment getGastrodatInvoicePayment() {
        return gastrodatInvoicePayment;
    }

    @Override
    public String getNumber() {
        return gastrodatInvoicePayment.getInvoiceNumber().getFullNumber();
    }

    @Override
    public String getInvoiceNumberSequencePart() {
        // The sequence part is the payment's invoice id rather than a piece parsed out of
        // getNumber(); for example, id 1234 is written as "1234".
        return String.valueOf(getInvoiceId());
    }

    @Override
    public String getWorkstationName() {
        return DEFAULT_WORKSTATION_NAME;
    }

    @Override
    public String getVendorName() {
        return DEFAULT_VENDOR_NAME;
    }

    @Override
    public String getPurchaserName() {
        // The party lookup in GastrodatInvoiceSnapshots can yield null. In that case the name, and
        // likewise the VAT id below, comes back as "" so the writers never receive null.
        if (purchaser == null) {
            return "";
        }
        return purchaser.getFullName();
    }

    public GastrodatParty getPurchaser() {
        return purchaser;
    }

    @Override
    public String getPurchaserVatId() {
        if (purchaser == null) {
            return "";
        }
        return purchaser.getVatNumber();
    }

    @Override
    public Money getCardPayment() {
        // The card total sums the four card amounts, for example 10.00 + 0 + 5.50 + 0 = 15.50.
        // Each getter must return a non-null BigDecimal, or add throws NullPointerException.
        return new Money(gastrodatInvoicePayment.getAmexAmount()
                .add(gastrodatInvoicePayment.getDinersAmount())
                .add(gastrodatInvoicePayment.getEuroCardAmount())
                .add(gastrodatInvoicePayment.getVisaAmount()));
    }

    @Override
    public Money getCashPayment() {
        return new Money(gastrodatInvoicePayment.getCashAmount());
    }

    @Override
    public Money getOtherPayment() {
        // Whatever is neither cash nor card counts as other payment. For example, gross 50.00
        // minus cash 20.00 minus card 15.50 gives 14.50. If cash and card together exceed the
        // gross total, the result is negative.
        return getGrossTotal().subtract(getCashPayment()).subtract(getCardPayment());
    }

    @Override
    public Date getInvoiceTimestamp() {
        return gastrodatInvoicePayment.getDate();
    }

    /**
     * Because this is always false, InvoiceHeaderWriter fills the three amend columns with empties
     * and never formats the null that getAmendTimestamp returns.
     */
    @Override
    public boolean isAmendSnapshot() {
        return false;
    }

    @Override
    public String getAmendReason() {
        return "";
    }

    @Override
    public String getAmendType() {
        return "";
    }

    @Override
    public String getAmendPersonFullName() {
        return "";
    }

    @Override
    public String getAmendPersonUsername() {
        return "";
    }

    @Override
    public Date getAmendTimestamp() {
        return null;
    }

    @Override
    public boolean shouldPrintOrderLines() {
        return true;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isAmountShown() {
        return true;
    }

    @Override
    public boolean isPaymentAmountShown() {
        return true;
    }

    public void setPaymentDueDays(int paymentDueDays) {
        this.paymentDueDays = paymentDueDays;
    }

    public int getPaymentDueDays() {
        return paymentDueDays;
    }

    @Override
    public String getSalesAgentPublicName() {
        return "";
    }

    @Override
    public String getSalesAgentTaxNumber() {
        return "";
    }

    @Override
    public String getZoi() {
        return "";
    }

    @Override
    public String getEor() {
        return "";
    }

    /**
     * InvoiceHeaderWriter calls this only when isVoidOrder is true, and that is never the case
     * here, so the null is not read there.
     */
    @Override
    public Invoice findReplacedInvoice() {
        return null;
    }

    @Override
    public boolean isInvoiceFiscalisedWithDelay() {
        return false;
    }

    @Override
    public boolean isVoidOrder() {
        return false;
    }

    @Override
    public String getSalesBookInvoiceNumber() {
        return "";
    }

    @Override
    public String getSalesBookSetNumber() {
        return "";
    }

    @Override
    public String getSalesBookSerialNumber() {
        return "";
    }
}
