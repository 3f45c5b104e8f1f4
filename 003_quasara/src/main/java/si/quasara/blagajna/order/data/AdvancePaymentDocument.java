/*
 * Represents an advance payment issued for a sales order: it snapshots the order's lines, records
 * the amount paid in advance, and keeps per-tax-type lines derived from those order lines.
 * Accepted payments are attached through addPaymentWhenNeeded until their total reaches the paid
 * amount, and cancelling detaches them. The stored advance tax lines are recomputed here only by
 * recreateAdvanceTaxLines. Fiscalisation data is kept as JSON in zzString1 and the tax reference
 * in zzString2, and each fiscalisation setter rewrites the whole JSON.
 */
package si.quasara.blagajna.order.data;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.type.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.event.OrderHistoryEntry;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.printabledocument.PrintableAdvancePayment;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.common.data.MgOnSaveInterceptorListener;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.Sum;

/**
 * The extra SQL makes document numbers unique across these documents and indexes the join table by
 * order line.
 */
@Entity
@AdditionalSql({
        "CREATE UNIQUE INDEX advance_payment_document_number_unique_idx ON advance_payment_documents (number);",
        "CREATE INDEX advance_payment_document_order_lines_line_idx ON advance_payment_document_order_lines (orderline_id);"
})
public class AdvancePaymentDocument extends NoEventOrderDocument implements MgOnSaveInterceptorListener,
        PrintableAdvancePayment, OrderHistoryEntry, FiscalisationDocument {

    // Position is persisted through the lineNumber index column. The constructor fills the list
    // with the order's lines at creation, so later changes to the order are not mirrored here.
    @ManyToMany
    @JoinTable(
            name = "advance_payment_document_order_lines",
            joinColumns = @JoinColumn(name = "advance_payment_document_id"),
            inverseJoinColumns = @JoinColumn(name = "orderline_id")
    )
    @IndexColumn(name = "lineNumber", columnDefinition = "smallint")
    protected List<OrderLine> orderLines = new ArrayList<>();
    @Basic
    protected boolean showOrderLines;
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "amount", column = @Column(name = "money_paid_amount", scale = 8, precision = 19)),
            @AttributeOverride(name = "currency", column = @Column(name = "money_paid_currency_code", length = 3))
    })
    protected Money moneyPaid;
    // Owned collection with orphan deletion, so clearing it in recreateAdvanceTaxLines deletes the
    // old rows on flush.
    @OneToMany(cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @JoinColumn(name = "advance_payment_receipt_id")
    private Set<AdvanceTaxLine> advanceTaxLines = new HashSet<>();
    // Inverse side: the link is stored in AcceptedPayment.advancePaymentDocument, so it is
    // persisted from the payment side.
    @OneToMany(mappedBy = "advancePaymentDocument", fetch = FetchType.LAZY)
    private Set<AcceptedPayment> acceptedPayments = new HashSet<>();

    protected AdvancePaymentDocument() {

    }

    public AdvancePaymentDocument(SalesOrder order) {
        super(order);

        // A null order leaves the line list empty.
        if (order != null)
            orderLines.addAll(order.getOrderLines());
    }

    @Override
    public String getDocumentTitle() {
        // Localised in the order's language, so an order is required.
        I18nBundle i18n = I18n.getI18nBundle(getOrder().getLanguage());
        return i18n.i18n("AdvancePaymentDocument.AdvancePaymentDocument", "ADVANCE PAYMENT");
    }

    public Set<AcceptedPayment> getAcceptedPayments() {
        // The bidirectional-aware helper builds this set from the raw field, and cancel clears the
        // payments through this getter.
        return getOneToManyBiDirAwareSet(acceptedPayments, "acceptedPayments", "advancePaymentDocument");
    }

    private Money getPaymentsTotal() {
        // Sums the raw field rather than the helper's set, and stays null when no payments are
        // linked.
        Money total = null;
        for (AcceptedPayment payment : acceptedPayments) {
            total = payment.getMoneyPaidInOrderCurrency().add(total);
        }
        return total;
    }

    public void addPaymentWhenNeeded(Payment payment) {
        // A payment is linked only if it falls on or before the end of the document's day and the
        // linked payments do not yet cover moneyPaid. For example, with moneyPaid 100 a new
        // payment joins when 60 is linked but not when 100 is; the newcomer's own amount is not
        // checked against the remainder.
        if (DateUtils.getEndOfTheDay(getDocumentTimestamp()).compareTo(payment.getTimestamp()) >= 0
                && (getPaymentsTotal() == null ||
                getMoneyPaid().compareTo(getPaymentsTotal()) > 0))
            payment.setAdvancePaymentDocument(this);
    }

    @Override
    public void cancel(String reason) {
        // Payments are unlinked before the superclass cancels the document.
        getAcceptedPayments().clear();
        super.cancel(reason);
    }

    public Set<AdvanceTaxLine> getAdvanceTaxLines() {
        return advanceTaxLines;
    }

    public Money getTaxAmount() {
        Sum<Money> total = new Sum<>();
        for (AdvanceTaxLine taxLine : getAdvanceTaxLines()) {
            total.add(taxLine.getTaxTotal());
        }
        return total.getValue();
    }

    @Override
    public void delete(Session session) {
        // The document is removed from its order before the superclass deletes it.
        getOrder().removeAdvancePaymentDocument(this);
        super.delete(session);
    }

    @Override
    public boolean onSave(Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // The number is assigned at save time from the document timestamp and written into the
        // "number" entry of the state being saved.
        return DocumentNumbering.ADVANCE_PAYMENT_DOCUMENT_NUMBERING
                .assignDocumentNumber(getSession(), state, propertyNames, "number", getNumber(), getDocumentTimestamp());
    }

    @Override
    public Money getMoneyPaid() {
        return moneyPaid;
    }

    public void setMoneyPaid(Money moneyPaid) {
        this.moneyPaid = moneyPaid;
    }

    @Override
    public boolean isShowOrderLines() {
        return showOrderLines;
    }

    public void setShowOrderLines(boolean showOrderLines) {
        this.showOrderLines = showOrderLines;
    }

    @Override
    public List<OrderLine> getOrderLines() {
        return orderLines;
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.ADVANCE_PAYMENT;
    }

    @Override
    public PartySummary getPurchaser() {
        return getOrder().getPurchaser();
    }

    @Override
    public boolean isVatInvoice() {
        // Counts as a VAT invoice only when the order has a purchaser whose party is an
        // organization.
        return getOrder().getPurchaser() != null && getOrder().getPurchaser().getParty().isOrganization();
    }

    @Override
    public Collection<TaxLine> getTaxLines() {
        // Built fresh on each call from the stored advance tax lines, taking the gross money paid
        // per tax type.
        List<TaxLine> list = new ArrayList<>();
        for (AdvanceTaxLine advanceTaxLine : getAdvanceTaxLines()) {
            TaxLine taxLine = new TaxLine(advanceTaxLine.getTaxType(), advanceTaxLine.getGrossMoneyPaid());
            list.add(taxLine);
        }
        return list;
    }

    public boolean isOrderMustBeOpen() {
        return true;
    }

    public void recreateAdvanceTaxLines() {
        // The new lines are computed from the order lines and moneyPaid before the old set is
        // cleared, then added back with gross and net totals per tax type.
        Collection<TaxLine> taxLines = createTaxLines();
        getAdvanceTaxLines().clear();
        for (TaxLine taxLine : taxLines) {
            getAdvanceTaxLines().add(new AdvanceTaxLine(
                    taxLine.getType(), taxLine.getGrossTotal(), taxLine.getNetTotal()));
        }
    }

    private Collection<TaxLine> createTaxLines() {
        Collection<TaxLine> taxLines = OrderLine.getTaxLines(orderLines);
        // A full payment, where the paid amount equals the order's gross total after both
        // discounts, keeps the lines unchanged; any other amount caps them, and moneyPaid must be
        // set.
        if (!getOrder().getGrossTotalWithBothDiscounts().equalTo(moneyPaid))
            modifyTaxLinesForPartialPayment(taxLines, moneyPaid);
        return taxLines;
    }

    // Caps the tax lines in order so that their gross totals add up to the partial payment;
    // lines beyond the paid amount are removed.
    public static void modifyTaxLinesForPartialPayment(
            Collection<TaxLine> taxLines, Money partialPayment) {
        Money remainingAmount = partialPayment;
        // For example, gross lines of 50, 30 and 20 with a payment of 60: the first keeps 50 and
        // leaves 10, the second is cut to 10 and leaves 0, and the third is removed. The
        // collection's iteration order decides which lines get cut.
        for (Iterator<TaxLine> iterator = taxLines.iterator(); iterator.hasNext(); ) {
            TaxLine taxLine = iterator.next();
            if (remainingAmount.isZero()) {
                iterator.remove();
            } else if (taxLine.getGrossTotal().greaterThan(remainingAmount)) {
                taxLine.setGrossTotal(remainingAmount);
                // The zero keeps the payment's currency, and the isZero check on later lines
                // depends on it.
                remainingAmount = new Money(BigDecimal.ZERO, remainingAmount.getCurrency());
            } else {
                remainingAmount = remainingAmount.subtract(taxLine.getGrossTotal());
            }
        }
    }

    @Override
    public AdvancePaymentDocument getAdvancePaymentDocument() {
        return this;
    }

    @Override
    public boolean isPrintableOnPos() {
        return false;
    }

    @Override
    public boolean arePricesOptional() {
        return false;
    }

    @Override
    public PrintableDocument loadInSession(Session session) {
        return HibernateUtils.loadInSession(session, this);
    }

    @Override
    public Document getDocument() {
        return this;
    }

    @Override
    public Date getHistoryEntryTimestamp() {
        return getEventTimestamp();
    }

    @Override
    public String getHumanReadableHistoryEntryType() {
        // The number's string form, plus the cancelled marker when the document is cancelled,
        // fills the {0} placeholder.
        String extra = String.valueOf(getNumber());
        if (isCancelled()) {
            extra += " " + I18n.i18n("AdvancePaymentEvent.Status.Cancelled", "[Cancelled]");
        }
        return I18n.i18n("AdvancePaymentEvent.NameForDocument", "Advance payment issued: {0}", extra);
    }

    @Override
    public boolean isSalesBookInvoice() {
        return false;
    }

    @Override
    public Money getGrossTotalForFiscalisation() {
        // Fiscalisation uses the advance amount paid, not the order total.
        return getMoneyPaid();
    }

    @Override
    public void setProtectedTaxReference(String zoi) {
        // Reads and rewrites the whole JSON, so the other stored fields survive.
        EmbeddableFiscalisationData data = deserializeFiscalisationData();
        data.setZoi(zoi);
        zzString1 = serializeFiscalisationData(data);
    }

    @Override
    public String getProtectedTaxReference() {
        EmbeddableFiscalisationData data = deserializeFiscalisationData();
        // Data equal to EMPTY is reported as having no reference.
        if (data.equals(EmbeddableFiscalisationData.EMPTY))
            return null;
        return data.getZoi();
    }

    public void setSalesAgentPublicName(String salesAgentPublicName) {
        EmbeddableFiscalisationData data = deserializeFiscalisationData();
        data.setSalesAgentPublicName(salesAgentPublicName);
        zzString1 = serializeFiscalisationData(data);
    }

    @Override
    public String getSalesAgentPublicName() {
        EmbeddableFiscalisationData data = deserializeFiscalisationData();
        if (data.equals(EmbeddableFiscalisationData.EMPTY))
            return null;
        return data.getSalesAgentPublicName();
    }

    public List<EmbeddableFiscalisationEvent> getFiscalisationEvents() {
        EmbeddableFiscalisationData data = deserializeFiscalisationData();
        // Never returns null, and the list comes from freshly parsed data, so changing it does not
        // touch the stored JSON.
        if (data.equals(EmbeddableFiscalisationData.EMPTY) || data.getEvents() == null)
            return new ArrayList<>();
        return data.getEvents();
    }

    @Override
    public int getFiscalisationEventsCount() {
        return getFiscalisationEvents().size();
    }

    @Override
    public boolean isFiscalDocument() {
        // Fiscal only when the number has a suffix ending in "#SI" or "#AUT"; a missing number or
        // suffix means the document is not fiscal.
        DocumentNumber number = getNumber();
        if (number == null)
            return false;
        String suffix = number.getSuffix();
        return suffix != null && (suffix.endsWith("#SI") || suffix.endsWith("#AUT"));
    }

    public boolean isFiscalised() {
        // Counts as fiscalised once a non-empty tax reference has been stored.
        return !StringUtils.isEmptyOrNull(getTaxReference());
    }

    @Override
    public PartySummary getSalesAgent() {
        return getOrder().getSalesAgent();
    }

    // Fiscalisation data is stored as JSON in the spare string column
    private EmbeddableFiscalisationData deserializeFiscalisationData() {
        // An empty column yields a fresh object, so setters start from blank data, and unparseable
        // JSON is rethrown as a RuntimeException.
        if (StringUtils.isEmptyOrNull(zzString1))
            return new EmbeddableFiscalisationData();
        try {
            return new JsonSerDeserializer<EmbeddableFiscalisationData>().fromJson(zzString1,
                    EmbeddableFiscalisationData.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String serializeFiscalisationData(EmbeddableFiscalisationData data) {
        if (data == null)
            return null;
        try {
            return new JsonSerDeserializer<EmbeddableFiscalisationData>().toJson(data);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public void setTaxReference(String eor) {
        // Kept as plain text in zzString2, apart from the JSON in zzString1.
        zzString2 = eor;
    }

    @Override
    public String getTaxReference() {
        return zzString2;
    }
}
