/*
 * Adapts a stored invoice to the e-invoice model of AbstractEslogInvoice: each overridden getter
 * reads the wrapped Invoice or its Order, and the constructor runs process() once the invoice is
 * set. Vendor and tax data partly come from the default party instead of the order. A foreign
 * vendor is swapped for the default party, and a zero-rate tax line is appended when the default
 * party is not VAT liable. Order lines are copied into EslogInvoiceLine values, and the zero-VAT
 * tax type is looked up through a short-lived Hibernate session.
 */
package si.quasara.blagajna.eslog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

public class EslogInvoice extends AbstractEslogInvoice {
    private final Invoice invoice;

    public EslogInvoice(Invoice invoice) {
        this(invoice, true);
    }

    /**
     * The invoice must be assigned before process() is called from this constructor; any
     * overridden getter that process() reaches would otherwise see a null invoice.
     */
    public EslogInvoice(Invoice invoice, boolean shouldValidateBankAccount) {
        this.invoice = invoice;
        this.shouldValidateBankAccount = shouldValidateBankAccount;

        process();
    }

    @Override
    public String getInvoiceFullNumber() {
        return invoice.getNumber().getFullNumber();
    }

    @Override
    protected String getCustomerPurchaseOrderReference() {
        return invoice.getOrder().getCustomerPurchaseOrderReference();
    }

    @Override
    protected EslogDocumentType getDocumentType() {
        return EslogDocumentType.getType(invoice);
    }

    @Override
    protected Money getGrossTotal() {
        return invoice.getGrossTotal();
    }

    @Override
    protected Money getNetTotal() {
        return invoice.getNetTotal();
    }

    @Override
    protected Money getGrossTotalWithoutDiscounts() {
        return invoice.getOrder().getGrossTotalWithoutDiscounts();
    }

    @Override
    public Money getUnpaidAmount() {
        // For delayed payment the whole gross total is reported as unpaid, ignoring any amount the
        // invoice records as already paid.
        return invoice.isPaidWithDelayedPayment() ? getGrossTotal() : invoice.getUnpaidAmount();
    }

    @Override
    public EslogPartySummary getPurchaser() {
        PartySummary purchaser = invoice.getOrder().getPurchaser();
        // Without a purchaser the document cannot be built, so a localized UserException stops it
        // here.
        if (purchaser == null) {
            throw new UserException(I18n.i18n("EslogInvoice.PurchaserNotSelected", "Purchaser not selected"));
        }

        return getEslogPartySummary(purchaser);
    }

    @Override
    public EslogPartySummary getVendor() {
        PartySummary vendor = invoice.getOrder().getVendor();

        // Any vendor other than the default party is replaced by a summary of the default party,
        // so this method always yields the default party as vendor.
        if (!vendor.getParty().getId().equals(Party.defaultParty().getId())) {
            return getEslogPartySummary(PartySummary.create(Party.defaultParty()));
        }

        return getEslogPartySummary(vendor);
    }

    @Override
    protected Long getInvoiceNumber() {
        return invoice.getNumber().getNumber();
    }

    @Override
    public PaymentReference getPaymentReference() {
        return invoice.getPaymentReference();
    }

    @Override
    public Date getPaymentDueDate() {
        return invoice.getPaymentDueDate();
    }

    @Override
    protected Date getDispatchDate() {
        return invoice.getDispatchDate();
    }

    @Override
    public Date getDocumentTimestamp() {
        return invoice.getDocumentTimestamp();
    }

    @Override
    protected GeographicAddress getVendorsMainGeographicAddress() {
        return invoice.getOrder().getVendor().getParty().getMainGeographicAddress();
    }

    @Override
    protected Collection<TaxLine> getTaxLines() {
        Collection<TaxLine> taxLines = invoice.getOrder().getTaxLines();

        // When the default party is not VAT liable, a zero-rate line covering the full gross total
        // is appended to the order's tax lines; if no zero-VAT selling type exists, the lines are
        // returned unchanged.
        if (!Party.defaultParty().isVatLiable()) {
            TaxType zeroTaxType = getZeroTaxType();
            if (zeroTaxType != null) {
                TaxLine nonVatLiableTaxLine = new TaxLine(zeroTaxType, invoice.getGrossTotal());
                taxLines.add(nonVatLiableTaxLine);
            }
        }

        return taxLines;
    }

    /**
     * Returns the first selling tax type flagged as zero VAT, or null when there is none; the
     * finally block closes the session even when the loop returns early.
     */
    private TaxType getZeroTaxType() {
        Session session = HibernateUtils.createSession();
        try {
            for (TaxType taxType : TaxTypeDAO.getInstance(session).findSelling()) {
                if (taxType.isZeroVat()) {
                    return taxType;
                }
            }
        } finally {
            session.close();
        }

        return null;
    }

    @Override
    protected List<EslogInvoiceLine> getLines() {
        ArrayList<EslogInvoiceLine> lines = new ArrayList<EslogInvoiceLine>();
        // Creates one EslogInvoiceLine per order line. Quantity and net unit price are passed as
        // bare amounts and the metric as its code, and the discounted totals include both
        // discounts.
        for (OrderLine line : invoice.getOrderLines()) {
            lines.add(new EslogInvoiceLine(
                    line.getProductName(),
                    line.getProductType().getCode(),
                    line.getQuantity().getAmount(),
                    line.getNetUnitPrice().getAmount(),
                    getTaxPercentage(line),
                    line.getQuantity().getMetric().getCode(),
                    line.getNetTotalWithoutDiscounts(),
                    line.getNetTotalWithBothDiscounts(),
                    line.getGrossTotalWithBothDiscounts(),
                    line.getTaxTotal(),
                    line.getDiscount()
            ));
        }

        return lines;
    }

    private BigDecimal getTaxPercentage(OrderLine line) {
        // Lines without a tax entry report a zero percentage rather than null.
        return line.getTaxOnLine() != null ? line.getTaxOnLine().getTaxType().getPercentage() : BigDecimal.ZERO;
    }

    @Override
    public String getDocumentName() {
        // Credit notes and ordinary invoices get different fixed names.
        return invoice.isCreditNote() ? "dobropis" : "racun";
    }
}
