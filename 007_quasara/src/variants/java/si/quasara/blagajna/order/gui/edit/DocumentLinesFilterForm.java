/*
 * Builds a flat, sorted list of document lines for a document search. getSearchResult first lets
 * the inherited filter load matching document summaries into typeToSummariesMap. For invoices it
 * then attaches accepted payment methods, and findLines runs chunked queries per document type
 * whose rows iterateLines turns into DocumentLineSummary objects on each summary. The map must be
 * filled before the payment and line lookups, since both resolve rows to summaries through it.
 */
package si.quasara.blagajna.order.gui.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.FilterSearchResult;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.gui.DocumentLineSummary;
import si.quasara.blagajna.order.gui.DocumentSummary;
import si.quasara.blagajna.order.gui.ExtendedDocumentSummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.common.util.StringUtils;

public class DocumentLinesFilterForm extends DocumentFilterForm<DocumentLineSummary> {

    public DocumentLinesFilterForm(List<DocumentType> supportedDocumentTypes) {
        super(supportedDocumentTypes, true, false);
    }

    @Override
    public FilterSearchResult<DocumentLineSummary> getSearchResult(Session session, Integer maxResults) {
        updateDateInterval(session);
        // Asks for one row more than allowed so overflow shows up without a count query; a null
        // limit stays null and means no limit.
        Integer maxResultsPlusOne = maxResults == null ? null : maxResults + 1;
        List<DocumentSummary> documentList = new ArrayList<>();
        // The map is shared with the inherited lookup and with the payment and line queries below,
        // so it is emptied before findDocuments refills it.
        typeToSummariesMap.clear();
        findDocuments(session, documentList, getSelectedDocumentType(), maxResultsPlusOne);
        // Only a size of exactly maxResults + 1 signals overflow: with maxResults 50 the query
        // asks for 51, and if 51 come back the last one is dropped and the result is flagged.
        boolean tooManyResults = maxResultsPlusOne != null && documentList.size() == maxResultsPlusOne;
        if (tooManyResults) {
            documentList.remove(documentList.size() - 1);
        }
        if (!getDocumentIds(DocumentType.INVOICE).isEmpty()) {
            findInvoicePayments(session);
        }
        findLines(session);
        // Collect the lines of all returned documents
        Set<DocumentLineSummary> set = new TreeSet<DocumentLineSummary>();
        // Only documents still in documentList contribute, so the dropped extra document adds no
        // lines; the TreeSet orders lines by their natural ordering and keeps one of any lines it
        // compares as equal.
        for (DocumentSummary summary : documentList) {
            set.addAll(((ExtendedDocumentSummary) summary).getLines());
        }
        return new FilterSearchResult<DocumentLineSummary>(set, tooManyResults);
    }

    @Override
    public Collection<? extends DocumentLineSummary> getList(Session session, Integer maxResults) {
        // Results come from getSearchResult; this method always returns an empty set.
        return Collections.EMPTY_SET;
    }

    private void findInvoicePayments(Session session) {
        // Reuses the filter's WHERE expression and parameters so payments are read for the same
        // invoices; the outer join also yields rows with null payment method columns for invoices
        // without accepted payments, and these are passed on as they are.
        Query apeQuery = session.createQuery("SELECT DISTINCT i.id, ape.paymentMethod.id, ape.paymentMethod.name "
                + "FROM Invoice i JOIN i.order o LEFT OUTER JOIN o.vendor v LEFT OUTER JOIN o.purchaser p "
                + "LEFT OUTER JOIN o.salesAgent sa LEFT OUTER JOIN i.acceptedPayments ape "
                + createWhereExpression("i", "v", "p", "sa") + " ");
        setQueryParameters(apeQuery, session);
        Iterator<Object[]> apeItertor = apeQuery.iterate();
        Map<Long, DocumentSummary> map = typeToSummariesMap.get(DocumentType.INVOICE);
        while (apeItertor.hasNext()) {
            Object[] row = apeItertor.next();
            Long invoiceId = (Long) row[0];
            Long paymentMethodId = (Long) row[1];
            String paymentMethodName = (String) row[2];
            // Rows for invoices with no summary in the map are ignored.
            DocumentSummary invoiceSummary = map.get(invoiceId);
            if (invoiceSummary != null) {
                invoiceSummary.addPaymentMethod(paymentMethodId, paymentMethodName);
            }
        }
    }

    private void findLines(Session session) {
        if (!getDocumentIds(DocumentType.INVOICE).isEmpty()) {
            // Each query gets one chunk of ids from HqlUtils in its IN clause.
            for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(getDocumentIds(DocumentType.INVOICE))) {
                // Column order is the contract with iterateLines: document id, line id, product
                // type id, name, inventory, quantity, tax rate, gross unit price, line discount,
                // order discount, group name. Dividing the tax percentage by 100 turns 22 into
                // 0.22. The order discount is selected only when the line's order differs from the
                // invoice's own order, and the payment-changes option keeps only lines whose order
                // has an amend payment event with an original payment.
                Query query = session
                        .createQuery("SELECT i.id, ol.id, ol.productType.id, ol.productName, inv, ol.quantity, "
                                + "ol.taxOnLine.percentage / 100, ol.grossUnitPrice, ol.discount, (CASE WHEN o <> i.order THEN o.discount ELSE NULL END), ptg.name "
                                + "FROM Invoice i "
                                + "JOIN i.orderLines ol "
                                + "JOIN ol.productType pt "
                                + "LEFT OUTER JOIN pt.productTypeGroup ptg "
                                + "JOIN ol.order o LEFT OUTER JOIN ol.inventory inv "
                                + "WHERE i.id IN " + HqlUtils.buildInClause(ids)
                                + (isWithPaymentChangesOnly() ? " AND EXISTS (SELECT 1 FROM AmendPaymentEvent ape "
                                        + "WHERE ape.originalPayment IS NOT NULL AND ape.order = o) " : "")
                                + " ORDER BY ol.lineNumber");
                iterateLines(session, query, typeToSummariesMap.get(DocumentType.INVOICE));
            }
        }
        if (!getDocumentIds(DocumentType.DISPATCH_DOCUMENT).isEmpty()) {
            for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(getDocumentIds(DocumentType.DISPATCH_DOCUMENT))) {
                // Dispatch documents select nine columns, so no order discount or group name
                // reaches iterateLines.
                Query query = session.createQuery("SELECT d.id, ol.id, ol.productType.id, ol.productName, inv, "
                        + "ol.quantity, ol.taxOnLine.percentage / 100, ol.grossUnitPrice, ol.discount "
                        + "FROM DispatchDocument d JOIN d.orderLines ol JOIN ol.order o "
                        + "LEFT OUTER JOIN ol.inventory inv LEFT OUTER JOIN o.vendor v "
                        + "LEFT OUTER JOIN o.purchaser p LEFT OUTER JOIN o.salesAgent sa " + "WHERE d.id IN "
                        + HqlUtils.buildInClause(ids) + " ORDER BY ol.lineNumber");
                iterateLines(session, query, typeToSummariesMap.get(DocumentType.DISPATCH_DOCUMENT));
            }
        }
        if (!getDocumentIds(DocumentType.QUOTATION).isEmpty()) {
            for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(getDocumentIds(DocumentType.QUOTATION))) {
                // Quotations always add the order discount as a tenth column, but no group name.
                Query query = session.createQuery("SELECT q.id, ol.id, ol.productType.id, ol.productName, inv, "
                        + "ol.quantity, ol.taxOnLine.percentage / 100, ol.grossUnitPrice, ol.discount, o.discount "
                        + "FROM Quotation q JOIN q.order o JOIN q.orderLines ol "
                        + "LEFT OUTER JOIN ol.inventory inv WHERE q.id IN " + HqlUtils.buildInClause(ids)
                        + " ORDER BY ol.lineNumber");
                iterateLines(session, query, typeToSummariesMap.get(DocumentType.QUOTATION));
            }
        }
        if (!getDocumentIds(DocumentType.SALES_ORDER).isEmpty()) {
            for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(getDocumentIds(DocumentType.SALES_ORDER))) {
                // Sales orders select nine columns, like dispatch documents.
                Query query = session.createQuery("SELECT so.id, ol.id, ol.productType.id, ol.productName, inv, "
                        + "ol.quantity, ol.taxOnLine.percentage / 100, ol.grossUnitPrice, ol.discount "
                        + "FROM SalesOrder so JOIN so.orderLines ol LEFT OUTER JOIN ol.inventory inv "
                        + "LEFT OUTER JOIN so.vendor v LEFT OUTER JOIN so.purchaser p "
                        + "LEFT OUTER JOIN so.salesAgent sa " + "WHERE so.id IN " + HqlUtils.buildInClause(ids)
                        + " ORDER BY ol.lineNumber");
                iterateLines(session, query, typeToSummariesMap.get(DocumentType.SALES_ORDER));
            }
        }
    }

    private void iterateLines(Session session, Query query, Map<Long, DocumentSummary> map) {
        // Iterate all lines on all documents
        Iterator<Object[]> iterator = query.iterate();
        while (iterator.hasNext()) {
            Object[] row = iterator.next();
            long documentId = (Long) row[0];
            // Lines whose document id is not in the map are skipped.
            ExtendedDocumentSummary documentSummary = (ExtendedDocumentSummary) map.get(documentId);
            if (documentSummary != null) {
                Discount lineDiscount = (Discount) row[8];
                // Optional columns are read only when the query selected them and they are
                // non-null; without a line discount the order discount is used alone, otherwise
                // the two are combined by multiply.
                if (row.length > 9 && row[9] != null) {
                    Discount orderDiscount = (Discount) row[9];
                    lineDiscount = lineDiscount == null ? orderDiscount : lineDiscount.multiply(orderDiscount);
                }
                String productTypeGroupName = null;
                if (row.length > 10 && row[10] != null) {
                    productTypeGroupName = (String) row[10];
                }
                // Spaces are treated like line breaks. Empty entries and entries that are not
                // numbers are skipped. The list is rebuilt for every line.
                String invoicesNumbers = getDeleteInvoicesField().getText().replaceAll(" ", "\n");
                List<Long> invoicesToDelete = new ArrayList<>();
                // For example, field text 12 abc with 34 on the next line yields the ids 12 and
                // 34.
                for (String invoiceNumber : StringUtils.splitMultiLineString(invoicesNumbers)) {
                    if (invoiceNumber.isEmpty()) {
                        continue;
                    }
                    try {
                        invoicesToDelete.add(Long.parseLong(invoiceNumber.trim()));
                    } catch (NumberFormatException e) {
                        // not a number, skipped
                    }
                }
                // Each line gets its own id list parsed from the field at this moment and is
                // appended in query order, which is by line number.
                documentSummary.getLines().add(
                        new DocumentLineSummary(documentSummary, (Long) row[1], (Long) row[2], (String) row[3],
                                (Inventory) row[4], (Quantity) row[5], (BigDecimal) row[6], (Money) row[7], lineDiscount,
                                invoicesToDelete, productTypeGroupName));
            }
        }
    }

    @Override
    protected void clearFilter() {
        // Adds nothing to the inherited clearing.
        super.clearFilter();
    }

}
