/*
 * A filter form that returns single document lines, not documents, for invoices, dispatch
 * documents, quotations and sales orders. getSearchResult finds the matching documents through the
 * inherited findDocuments, then looks up their summaries by type in typeToSummariesMap. It adds
 * payment methods to invoice summaries and loads each type's lines in id chunks. Finally it
 * gathers the lines of the found documents into one sorted set. getList returns an empty set, so
 * getSearchResult is the only path that yields rows.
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
		// Asks for one row more than the limit to detect overflow: with a limit of 100 it asks for
		// 101, and if 101 come back tooManyResults is set and the last is dropped.
		maxResults = maxResults == null ? null : maxResults + 1;
		
		List<DocumentSummary> documentList = new ArrayList<DocumentSummary>();
		
		// Cleared so summaries from an earlier search do not take payments or lines from this one.
		typeToSummariesMap.clear();
		findDocuments(session, documentList, getSelectedDocumentType(), maxResults);
		
		boolean tooManyResults = maxResults != null && documentList.size() == maxResults;
		if(tooManyResults) {
			documentList.remove(documentList.size() - 1);
		}
		
		// The payment query runs only when the search found invoices.
		if(!getDocumentIds(DocumentType.INVOICE).isEmpty()) {
			findInvoicePayments(session);
		}
		findLines(session);
		
		// Lines come only from documentList after trimming. The TreeSet orders them by
		// DocumentLineSummary's natural order and keeps one of any lines that compare as equal.
		Set<DocumentLineSummary> set = new TreeSet<>();
		for(DocumentSummary summary : documentList) {
			set.addAll(((ExtendedDocumentSummary) summary).getLines());
		}
		return new FilterSearchResult<>(set, tooManyResults);
	}
	
	@Override
	public Collection<? extends DocumentLineSummary> getList(Session session, Integer maxResults) {
		// Always empty; rows are produced only by getSearchResult.
		return Collections.emptySet();
	}
	
	private void findInvoicePayments(Session session) {
        // Uses the same where expression and aliases as the document search, so payments are
        // limited to invoices that match the filter. Because the join is outer, an invoice with no
        // accepted payments still gives a row whose payment id and name are null.
        Query apeQuery = session.createQuery("SELECT DISTINCT i.id, ape.paymentMethod.id, ape.paymentMethod.name FROM Invoice i JOIN i.order o " +
		        "LEFT OUTER JOIN o.vendor v LEFT OUTER JOIN o.purchaser p LEFT OUTER JOIN o.salesAgent sa LEFT OUTER JOIN i.acceptedPayments ape " +
		        createWhereExpression("i", "v", "p", "sa") + " ");
        setQueryParameters(apeQuery, session);
        Iterator<Object[]> apeItertor = apeQuery.iterate();
		Map<Long, DocumentSummary> map = typeToSummariesMap.get(DocumentType.INVOICE);
        while(apeItertor.hasNext()) {
            Object[] row = apeItertor.next();
            Long invoiceId = (Long) row[0];
            Long paymentMethodId = (Long) row[1];
            String paymentMethodName = (String) row[2];
            
            // Rows for invoices without a summary in this search are ignored.
            DocumentSummary invoiceSummary = map.get(invoiceId);
            if(invoiceSummary != null) {
                invoiceSummary.addPaymentMethod(paymentMethodId, paymentMethodName);
            }
        }
	}

	private void findLines(Session session) {
        if(!getDocumentIds(DocumentType.INVOICE).isEmpty()) {
	        // Splits the ids into chunks so that each IN clause stays bounded; the chunk size is
	        // set in HqlUtils.
	        for(HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(getDocumentIds(DocumentType.INVOICE))) {
	            // Columns shared by all four queries: document id, line id, product type id, name,
	            // inventory, quantity, tax rate as a fraction (22 becomes 0.22), gross unit price
	            // and line discount. This query adds the order discount only when the line's order
	            // is not the invoice's own, plus the group name. With the payment-changes filter,
	            // only lines whose order has an amend event with an original payment are kept.
	            Query query = session.createQuery("SELECT i.id, ol.id, ol.productType.id, ol.productName, inv, ol.quantity, ol.taxOnLine.percentage / 100, ol.grossUnitPrice, ol.discount, " +
	                    "(CASE WHEN o <> i.order THEN o.discount ELSE NULL END), ptg.name " +
	                    "FROM Invoice i JOIN i.orderLines ol JOIN ol.productType pt LEFT OUTER JOIN pt.productTypeGroup ptg JOIN ol.order o LEFT OUTER JOIN ol.inventory inv " +
	                    "WHERE i.id IN " + HqlUtils.buildInClause(ids) + (isWithPaymentChangesOnly() ? " AND EXISTS (SELECT 1 FROM AmendPaymentEvent ape WHERE ape.originalPayment IS NOT NULL AND ape.order = o) " : "") +
	                    " ORDER BY ol.lineNumber");
				iterateLines(session, query, typeToSummariesMap.get(DocumentType.INVOICE));
	        }
        }
        
        if(!getDocumentIds(DocumentType.DISPATCH_DOCUMENT).isEmpty()) {
	        for(HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(getDocumentIds(DocumentType.DISPATCH_DOCUMENT))) {
		        Query query = session.createQuery("SELECT d.id, ol.id, ol.productType.id, ol.productName, inv, ol.quantity, ol.taxOnLine.percentage / 100, ol.grossUnitPrice, ol.discount " +
		                "FROM DispatchDocument d JOIN d.orderLines ol JOIN ol.order o LEFT OUTER JOIN ol.inventory inv LEFT OUTER JOIN o.vendor v " +
		                "LEFT OUTER JOIN o.purchaser p LEFT OUTER JOIN o.salesAgent sa WHERE d.id IN " + HqlUtils.buildInClause(ids) + " " +
		                        "ORDER BY ol.lineNumber");
				iterateLines(session, query, typeToSummariesMap.get(DocumentType.DISPATCH_DOCUMENT));
	        }
        }

        if(!getDocumentIds(DocumentType.QUOTATION).isEmpty()) {
	        for(HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(getDocumentIds(DocumentType.QUOTATION))) {
		        // Unlike the invoice query, column 9 is always the order's discount, and there is
		        // no group-name column.
		        Query query = session.createQuery("SELECT q.id, ol.id, ol.productType.id, ol.productName, inv, ol.quantity, ol.taxOnLine.percentage / 100, ol.grossUnitPrice, ol.discount, " +
		                "o.discount FROM Quotation q JOIN q.order o JOIN q.orderLines ol LEFT OUTER JOIN ol.inventory inv WHERE q.id IN " + HqlUtils.buildInClause(ids) + " ORDER BY ol.lineNumber");
				iterateLines(session, query, typeToSummariesMap.get(DocumentType.QUOTATION));
	        }
        }

        if(!getDocumentIds(DocumentType.SALES_ORDER).isEmpty()) {
	        for(HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(getDocumentIds(DocumentType.SALES_ORDER))) {
		        // Returns the nine shared columns only, so no order discount is combined into the
		        // lines.
		        Query query = session.createQuery("SELECT so.id, ol.id, ol.productType.id, ol.productName, inv, ol.quantity, ol.taxOnLine.percentage / 100, ol.grossUnitPrice, ol.discount " +
		                "FROM SalesOrder so JOIN so.orderLines ol LEFT OUTER JOIN ol.inventory inv LEFT OUTER JOIN so.vendor v " +
		                "LEFT OUTER JOIN so.purchaser p LEFT OUTER JOIN so.salesAgent sa WHERE so.id IN " + HqlUtils.buildInClause(ids) + " " +
		                        "ORDER BY ol.lineNumber");
				iterateLines(session, query, typeToSummariesMap.get(DocumentType.SALES_ORDER));
	        }
        }
	}

	private void iterateLines(Session session, Query query, Map<Long, DocumentSummary> map) {
		Iterator<Object[]> iterator = query.iterate();
		while(iterator.hasNext()) {
		    Object[] row = iterator.next();
		    long documentId = (Long) row[0];
		    ExtendedDocumentSummary documentSummary = (ExtendedDocumentSummary) map.get(documentId);
		    if(documentSummary != null) {
	            Discount lineDiscount = (Discount) row[8];
		        // The length checks let the shorter queries share this method. A line discount is
		        // multiplied by the order discount; if the line has none, the order discount is
		        // used alone.
		        if(row.length > 9 && row[9] != null) {
	                Discount orderDiscount = (Discount) row[9];
		            lineDiscount = lineDiscount == null ? orderDiscount : lineDiscount.multiply(orderDiscount);
		        }
		        String productTypeGroupName = null;
		        if(row.length > 10 && row[10] != null) {
		        	productTypeGroupName = (String) row[10];
		        }
		        
		        // The text is parsed again for every row, and spaces count as line breaks. Empty
		        // entries and entries that are not numbers are skipped.
		        String invoicesNumbers = getDeleteInvoicesField().getText().replaceAll(" ", "\n");
		        List<Long> invoicesToDelete = new ArrayList<Long>();
				for(String invoiceNumber : StringUtils.splitMultiLineString(invoicesNumbers)) {
					if(invoiceNumber.isEmpty()) continue;
					try {
						invoicesToDelete.add(Long.parseLong(invoiceNumber.trim()));
					} catch(NumberFormatException e) {
						// not a number, skipped
					}
				}
				
		        // Each line gets its own newly built list, taken from the field text as it is at
		        // this row.
		        documentSummary.getLines().add(new DocumentLineSummary(documentSummary, (Long) row[1], (Long) row[2],
		                (String) row[3], (Inventory) row[4], (Quantity) row[5], (BigDecimal) row[6], (Money) row[7],
		                lineDiscount, invoicesToDelete, productTypeGroupName));
		    }
		}
	}
	
	protected void clearFilter() {
		// Adds nothing beyond the inherited clearing.
		super.clearFilter();
	}
}
