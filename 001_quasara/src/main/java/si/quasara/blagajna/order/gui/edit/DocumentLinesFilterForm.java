/*
 * Searches documents matching the filter and returns their individual order lines instead of
 * document rows. getSearchResult loads document summaries into typeToSummariesMap, attaches
 * invoice payment methods, then queries each document type's lines in id chunks. iterateLines
 * turns each row into a DocumentLineSummary on its owning summary. The lines of the kept documents
 * are merged into one sorted set, together with a flag telling whether the document list was
 * truncated.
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

public class DocumentLinesFilterForm extends DocumentFilterForm<DocumentLineSummary>
{
	public DocumentLinesFilterForm(List<DocumentType> supportedDocumentTypes)
	{
		super(supportedDocumentTypes, true, false);
	}
	
	@Override
	public FilterSearchResult<DocumentLineSummary> getSearchResult(Session session, Integer maxResults)
	{
		updateDateInterval(session);
		// fetch one extra document to detect whether the result was truncated
		Integer finalMaxResults = maxResults;
		// One extra document is requested: with a limit of 50 the query asks for 51, and getting
		// 51 means more exist. A null limit stays null and is never reported incomplete.
		maxResults = finalMaxResults == null ? null : finalMaxResults + 1;
		
		List<DocumentSummary> documents = new ArrayList<>();
		// Cleared so summaries from an earlier search are not found by the payment and line
		// lookups, which resolve document ids through this map.
		typeToSummariesMap.clear();
		findDocuments(session, documents, getSelectedDocumentType(), maxResults);
		
		boolean incomplete = maxResults != null && documents.size() == maxResults;
		
		if (incomplete)
			documents.remove(documents.size() - 1);
		
		if (!getDocumentIds(DocumentType.INVOICE).isEmpty())
			findInvoicePayments(session);
		
		findLines(session);
		
		// A TreeSet orders lines by DocumentLineSummary's natural order and keeps only one of any
		// lines that compare as equal.
		Set<DocumentLineSummary> lines = new TreeSet<>();
		// Lines come only from documents still in the list, so the document dropped for truncation
		// contributes none. Each summary must be an ExtendedDocumentSummary.
		for (DocumentSummary invoice : documents)
			lines.addAll(((ExtendedDocumentSummary) invoice).getLines());
		
		return new FilterSearchResult<>(lines, incomplete);
	}

	@Override
	public Collection<? extends DocumentLineSummary> getList(Session session, Integer maxResults)
	{
		// Always empty; this form delivers results only through getSearchResult.
		return Collections.EMPTY_SET;
	}
	
	private void findInvoicePayments(Session session)
	{
		// Reuses the filter's WHERE expression with the same aliases. An invoice without accepted
		// payments still yields one row, with a null method id and name, which is passed on as is.
		Query q = session.createQuery("SELECT DISTINCT i.id, ape.paymentMethod.id, ape.paymentMethod.name "
			+ "FROM Invoice i JOIN i.order o "
			+ "LEFT OUTER JOIN o.vendor v LEFT OUTER JOIN o.purchaser p "
			+ "LEFT OUTER JOIN o.salesAgent sa "
			+ "LEFT OUTER JOIN i.acceptedPayments ape "
			+ createWhereExpression("i", "v", "p", "sa") + " ");
		setQueryParameters(q, session);

		Iterator<Object[]> it = q.iterate();
		Map<Long, DocumentSummary> invoices = typeToSummariesMap.get(DocumentType.INVOICE);
		while (it.hasNext())
		{
			Object[] row = it.next();
			Long invoiceId = (Long) row[0];
			Long paymentMethodId = (Long) row[1];
			String paymentMethod = (String) row[2];
			
			DocumentSummary invoice = invoices.get(invoiceId);
			// Rows for invoices not in the map are ignored.
			if (invoice != null)
				invoice.addPaymentMethod(paymentMethodId, paymentMethod);
		}
	}
	
	private void findLines(Session session)
	{
		Query q;
		if (!getDocumentIds(DocumentType.INVOICE).isEmpty())
			for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(getDocumentIds(DocumentType.INVOICE)))
			{
				// Column layout read by iterateLines: 0 document id, 1 line id, 2 product type id,
				// 3 name, 4 inventory, 5 quantity, 6 tax as a fraction (22 becomes 0.22), 7 gross
				// unit price, 8 line discount, 9 order discount, 10 group name. Index 9 is set
				// only when the line's order differs from the invoice's own order. The
				// payment-changes-only option keeps lines whose order has an amend-payment event
				// with an original payment.
				q = session.createQuery("SELECT i.id, ol.id, ol.productType.id, ol.productName, inv, ol.quantity, ol.taxOnLine.percentage / 100, ol.grossUnitPrice, "
					+ "ol.discount, (CASE WHEN o <> i.order THEN o.discount ELSE NULL END), ptg.name "
					+ "FROM Invoice i JOIN i.orderLines ol JOIN ol.productType pt LEFT OUTER JOIN pt.productTypeGroup ptg JOIN ol.order o LEFT OUTER JOIN ol.inventory inv "
					+ "WHERE i.id IN " + HqlUtils.buildInClause(ids)
					+ (isWithPaymentChangesOnly() ? " AND EXISTS (SELECT 1 FROM AmendPaymentEvent ape WHERE ape.originalPayment IS NOT NULL AND ape.order = o) " : "")
					+ " ORDER BY ol.lineNumber");
				iterateLines(session, q, typeToSummariesMap.get(DocumentType.INVOICE));
			}
		
		if (!getDocumentIds(DocumentType.DISPATCH_DOCUMENT).isEmpty())
			for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(getDocumentIds(DocumentType.DISPATCH_DOCUMENT)))
			{
				// Dispatch rows stop at index 8, so they carry no order discount and no group
				// name.
				q = session.createQuery("SELECT d.id, ol.id, ol.productType.id, ol.productName, inv, ol.quantity, ol.taxOnLine.percentage / 100, ol.grossUnitPrice, "
					+ "ol.discount "
					+ "FROM DispatchDocument d JOIN d.orderLines ol JOIN ol.order o LEFT OUTER JOIN ol.inventory inv LEFT OUTER JOIN o.vendor v LEFT OUTER JOIN o.purchaser p "
					+ "LEFT OUTER JOIN o.salesAgent sa "
					+ "WHERE d.id IN " + HqlUtils.buildInClause(ids)
					+ " ORDER BY ol.lineNumber");
				iterateLines(session, q, typeToSummariesMap.get(DocumentType.DISPATCH_DOCUMENT));
			}
		
		if (!getDocumentIds(DocumentType.QUOTATION).isEmpty())
			for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(getDocumentIds(DocumentType.QUOTATION)))
			{
				// Quotation lines are reached through the quotation's order, and index 9 always
				// carries that order's discount, but there is no group name.
				q = session.createQuery("SELECT q.id, ol.id, ol.productType.id, ol.productName, inv, ol.quantity, ol.taxOnLine.percentage / 100, ol.grossUnitPrice, "
					+ "ol.discount, o.discount "
					+ "FROM Quotation q JOIN q.order o JOIN o.orderLines ol LEFT OUTER JOIN ol.inventory inv "
					+ "WHERE q.id IN " + HqlUtils.buildInClause(ids)
					+ " ORDER BY ol.lineNumber");
				iterateLines(session, q, typeToSummariesMap.get(DocumentType.QUOTATION));
			}
		
		if (!getDocumentIds(DocumentType.SALES_ORDER).isEmpty())
			for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(getDocumentIds(DocumentType.SALES_ORDER)))
			{
				// Sales-order rows stop at index 8, like dispatch rows.
				q = session.createQuery("SELECT so.id, ol.id, ol.productType.id, ol.productName, inv, ol.quantity, ol.taxOnLine.percentage / 100, ol.grossUnitPrice, "
					+ "ol.discount "
					+ "FROM SalesOrder so JOIN so.orderLines ol LEFT OUTER JOIN ol.inventory inv LEFT OUTER JOIN so.vendor v LEFT OUTER JOIN so.purchaser p "
					+ "LEFT OUTER JOIN so.salesAgent sa "
					+ "WHERE so.id IN " + HqlUtils.buildInClause(ids)
					+ " ORDER BY ol.lineNumber");
				iterateLines(session, q, typeToSummariesMap.get(DocumentType.SALES_ORDER));
			}
	}
	
	private void iterateLines(Session session, Query q, Map<Long, DocumentSummary> invoices)
	{
		Iterator<Object[]> it = q.iterate();
		while (it.hasNext())
		{
			Object[] row = it.next();
			long invoiceId = (long) row[0];
			ExtendedDocumentSummary invoice = (ExtendedDocumentSummary) invoices.get(Long.valueOf(invoiceId));
			if (invoice != null)
			{
				Discount lineDiscount = (Discount) row[8];
				// The row length tells the query shapes apart; a shorter row simply skips the
				// order discount and the group name.
				if (row.length > 9 && row[9] != null)
				{
					Discount orderDiscount = (Discount) row[9];
					// With no line discount the order discount is used alone; otherwise the two
					// are combined with multiply.
					lineDiscount = lineDiscount == null ? orderDiscount : lineDiscount.multiply(orderDiscount);
				}
				
				String ptgName = null;
				if (row.length > 10 && row[10] != null)
					ptgName = (String) row[10];
				
				// Appends to the summary's own line list; the tenth argument is always passed as
				// null.
				invoice.getLines().add(new DocumentLineSummary(
					invoice, (long) row[1], (long) row[2], (String) row[3],
					(Inventory) row[4], (Quantity) row[5],
					(BigDecimal) row[6], (Money) row[7],
					lineDiscount, null, ptgName));
			}
		}
	}
	
	@Override
	protected void clearFilter()
	{
		super.clearFilter();
	}
}
