/*
 * Lists document summaries for a filter form and supplies its own invoice search as a single HQL
 * query. getList first refreshes the date interval, then passes the selected document type to the
 * inherited findDocuments. findInvoices adds payment status, payment method, payment-change and
 * sales-interval conditions to the inherited where clause. It can drop rows whose VAT date falls
 * in the document's month, and stores the results in the caller's list and under INVOICE in
 * typeToSummariesMap.
 */
package si.quasara.blagajna.order.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.gui.edit.DocumentFilterForm;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.util.DateUtils;

public class DocumentSummariesFilterForm extends DocumentFilterForm<DocumentSummary> {
    public static final Logger LOG = Logger.getLogger(DocumentSummariesFilterForm.class);

    public DocumentSummariesFilterForm() {
        this(null);
    }

    public DocumentSummariesFilterForm(DocumentType documentType) {
        super(documentType, false, true);
    }

    @Override
    public Collection<? extends DocumentSummary> getList(Session session, Integer maxResults) {
        // The date interval is refreshed before findDocuments builds its queries from the form's
        // filters.
        updateDateInterval(session);

        List<DocumentSummary> documentList = new ArrayList<>();

        findDocuments(session, documentList, getSelectedDocumentType(), maxResults);

        return documentList;
    }

    @Override
    protected void findInvoices(Session session, List<DocumentSummary> list, Integer maxResults) {
        // Each row is built by the constructor expression from newSummaryStatement, so the select
        // order must match that constructor. Payment method names and the additional service point
        // names are folded into strings by aggregate functions, which is why every other selected
        // column is listed in GROUP BY. NOT_PAID keeps invoices whose gross amount exceeds the
        // paid total, and OVERPAID keeps those below it, so fully paid invoices match neither.
        Query query = session.createQuery(
                "SELECT "
                + newSummaryStatement()
                +   "(o.id, i.id, i.number, i.cancelled, i.documentTimestamp, o.discount, "
                +   "v.id, v.name, sa.name, p.party.id, p.name, dr.party.id, dr.name, o.comment, i.printCount, "
                +   "i.grossTotal, "
                +   "i.netTotal, "
                +   "i.paidTotalAmount, "
                +   "i.grossTotal.currency, "
                +   "(SELECT aggr_concat_distinct(pm.name) FROM AcceptedPayment ape JOIN ape.paymentMethod pm WHERE ape.invoice = i), "
                +   "concat_func(sp.name, aggr_concat(asp.name)), i.creditNoteConfirmationDate, i.dispatchDateInterval, i.paymentDueDate, i.taxReference, i.vatTimestamp, "
                +   "i.protectedTaxReference, i.isExportedToAccounting, i.zzString1) "
                + "FROM Invoice i "
                +   "JOIN i.order o "
                +   "LEFT OUTER JOIN o.servicePoint sp "
                +   "LEFT OUTER JOIN o.additionalServicePoints asp "
                +   "JOIN o.salesAgent sa "
                +   "LEFT OUTER JOIN o.purchaser p "
                +   "LEFT OUTER JOIN o.deliveryReceiver dr "
                +   "LEFT OUTER JOIN o.vendor v "
                + createWhereExpression("i", "v", "p", "sa") + getSpecialInvoiceTypeCondition()
                + (getPaymentStatus() == DocumentFilterForm.PaymentStatus.NOT_PAID ? " AND i.grossTotal.amount > i.paidTotalAmount" : "")
                + (getPaymentStatus() == DocumentFilterForm.PaymentStatus.OVERPAID ? " AND i.grossTotal.amount < i.paidTotalAmount" : "")
                + (getPaymentMethod() == null ? "" : " AND EXISTS (SELECT 1 FROM AcceptedPayment p WHERE p.paymentMethod = :paymentMethod AND p.invoice = i) ")
                + (isWithPaymentChangesOnly() ? " AND EXISTS (SELECT 1 FROM AmendPaymentEvent ape WHERE ape.originalPayment IS NOT NULL AND ape.order = o) " : "")
                + getSalesIntervalCondition()
                + " GROUP BY o.id, i.id, i.number, i.discount, i.order, p.party.id, p.name, dr.party.id, dr.name, sp.name, sa.name, i.documentTimestamp, i.cancelled, i.paidTotalAmount, v.id, v.name, o.comment, o.discount, "
                +        "i.printCount, i.grossTotal, i.grossTotal.currency, i.netTotal, i.creditNoteConfirmationDate, i.dispatchDateInterval, i.paymentDueDate, i.taxReference, i.vatTimestamp, i.protectedTaxReference, "
                +        "i.isExportedToAccounting, i.zzString1");
        setQueryParameters(query, session);
        // The paymentMethod parameter is bound only when its clause was appended, keeping the
        // bindings in step with the query text.
        if (getPaymentMethod() != null) query.setParameter("paymentMethod", getPaymentMethod());
        // The row limit applies before the VAT-month filter below, so fewer than maxResults
        // summaries can come back.
        if (maxResults != null) query.setMaxResults(maxResults);

        Map<Long, DocumentSummary> map = new HashMap<>();
        for (DocumentSummary documentSummary : (List<DocumentSummary>)query.list()) {
            // Keeps invoices whose VAT date falls in another month than the document, plus those
            // with no VAT date. A document in March with a VAT date in April is kept, while one
            // with both in March is skipped.
            if (isOnlyShowThoseWithVatDateInDifferenteDifferentMonth()) {
                if (documentSummary.getVatDate() != null
                        && DateUtils.getMonth(documentSummary.getDocumentTimestamp()) == DateUtils.getMonth(documentSummary.getVatDate()))
                    continue;
            }

            documentSummary.setDocumentType(DocumentType.INVOICE);
            // Keyed by document id, so a later row with the same id replaces the earlier one in
            // the map, but both stay in the list.
            map.put(documentSummary.getDocumentId(), documentSummary);
            list.add(documentSummary);
        }

        // Replaces any invoice map stored by an earlier search on this form.
        typeToSummariesMap.put(DocumentType.INVOICE, map);
    }
}
