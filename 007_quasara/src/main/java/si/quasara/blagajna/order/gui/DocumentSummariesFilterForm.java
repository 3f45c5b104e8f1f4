/*
 * Lists document summaries for the selected document type, with its own HQL query for invoices.
 * getList refreshes the date interval, then lets findDocuments fill one list for the chosen type.
 * findInvoices builds one grouped constructor query from the filter settings and applies a
 * VAT-month check in memory. It returns the matching rows in the list and also stores them by id
 * in the shared typeToSummariesMap under INVOICE.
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
	
	/**
	 * Delegates with a null document type.
	 */
	public DocumentSummariesFilterForm() {
		this(null);
	}
	
	public DocumentSummariesFilterForm(DocumentType documentType) {
		super(documentType, false, true);
	}

	@Override
	public Collection<? extends DocumentSummary> getList(Session session, Integer maxResults) {
		// Runs before findDocuments so that the searches use the refreshed date interval.
		updateDateInterval(session);
		List<DocumentSummary> documentList = new ArrayList<>();
		// findDocuments fills documentList in place for the selected document type.
		findDocuments(session, documentList, getSelectedDocumentType(), maxResults);
		return documentList;
	}
	
	/**
	 * Joins each invoice to its order and builds one DocumentSummary per row through the
	 * constructor expression, adding a condition for each optional filter setting. The additional
	 * service points join can give several rows per invoice. GROUP BY folds them back into one row
	 * while aggr_concat joins their names, which is why the selected columns are repeated in GROUP
	 * BY. Only one payment status value is active at a time, so at most one of the NOT_PAID and
	 * OVERPAID conditions is added.
	 */
	@Override
	protected void findInvoices(Session session, List<DocumentSummary> list, Integer maxResults) {
		// relies on the fact that 1 invoice belongs to 1 order...otherwise, there would be grouping problems
		Query query = session.createQuery(
				"SELECT " + newSummaryStatement() + "(o.id, " +
						"i.id, " + 
						"i.number, " +
						"i.cancelled, " + 
						"i.documentTimestamp, " + 
						"o.discount, " + 
						"v.id, " + 
						"v.name, " + 
						"sa.name, " + 
						"p.party.id, " + 
						"p.name, " +
						"dr.party.id, " +
						"dr.name, " +
						"o.comment, " + 
						"i.printCount, " +
						"i.grossTotal, " + 
						"i.netTotal, " + 
						"i.paidTotalAmount, " + 
						"i.grossTotal.currency, " + 
						"(SELECT aggr_concat_distinct(pm.name) FROM AcceptedPayment ape JOIN ape.paymentMethod pm WHERE ape.invoice = i), " +
						"concat_func(sp.name, aggr_concat(asp.name)), " +
						"i.creditNoteConfirmationDate, " +
						"i.dispatchDateInterval, " +
						"i.paymentDueDate, " +
						"i.taxReference, " +
						"i.vatTimestamp, " +
						"i.protectedTaxReference, " +
						"i.isExportedToAccounting, " +
						"i.zzString1, " +
						"i.technicallyVoided) " +
				"FROM Invoice i JOIN i.order o " + 
				"LEFT OUTER JOIN o.servicePoint sp " +
				"LEFT OUTER JOIN o.additionalServicePoints asp " +
				"JOIN o.salesAgent sa " +
				"LEFT OUTER JOIN o.purchaser p " +
				"LEFT OUTER JOIN o.deliveryReceiver dr " +
				"LEFT OUTER JOIN o.vendor v " + 
				createWhereExpression("i", "v", "p", "sa") +
				getSpecialInvoiceTypeCondition() +
				(getPaymentStatus() == PaymentStatus.NOT_PAID ? " AND i.grossTotal.amount > i.paidTotalAmount" : "") +
				(getPaymentStatus() == PaymentStatus.OVERPAID ? " AND i.grossTotal.amount < i.paidTotalAmount" : "") +
				(getPaymentMethod() == null ? "" : " AND EXISTS (SELECT 1 FROM AcceptedPayment p WHERE p.paymentMethod = :paymentMethod AND p.invoice = i) ") +
				(isWithPaymentChangesOnly() ? " AND EXISTS (SELECT 1 FROM AmendPaymentEvent ape WHERE ape.originalPayment IS NOT NULL AND ape.order = o) " : "") +
				getSalesIntervalCondition() + 
				" GROUP BY o.id, i.id, i.number, " +
				"i.discount, i.order, p.party.id, p.name, dr.party.id, dr.name, sp.name, sa.name, i.documentTimestamp, " + 
				"i.cancelled, i.paidTotalAmount, v.id, v.name, o.comment, o.discount, i.printCount, i.grossTotal, i.grossTotal.currency, i.netTotal, i.creditNoteConfirmationDate, " +
				"i.dispatchDateInterval, i.paymentDueDate, i.taxReference, i.vatTimestamp, i.protectedTaxReference, i.isExportedToAccounting, i.zzString1");

		// paymentMethod is bound only when its EXISTS clause was added to the query text, because
		// Hibernate rejects a named parameter that the query does not contain.
		setQueryParameters(query, session);
		if (getPaymentMethod() != null) {
			query.setParameter("paymentMethod", getPaymentMethod());
		}
		
		// A null maxResults leaves the row count unlimited.
		if (maxResults != null) {
			query.setMaxResults(maxResults);
		}
		// Keyed by document id. A repeated id overwrites the map entry, while the list still keeps
		// both rows.
		Map<Long, DocumentSummary> map = new HashMap<>();
		for (Object object : query.list()) {
			DocumentSummary documentSummary = (DocumentSummary) object;

			// When the VAT-month option is on, rows whose VAT date falls in the same month as the
			// document timestamp are dropped. Rows without a VAT date are always kept.
			if (isOnlyShowThoseWithVatDateInDifferenteDifferentMonth()
					&& documentSummary.getVatDate() != null
					&& DateUtils.getMonth(documentSummary.getDocumentTimestamp()) == DateUtils.getMonth(documentSummary.getVatDate())) {
				continue;
			}
			
			// The query row carries no type, so it is set here. printDocument and the payment
			// action's enable check branch on it.
			documentSummary.setDocumentType(DocumentType.INVOICE);
			
			map.put(documentSummary.getDocumentId(), documentSummary);
			list.add(documentSummary);
		}
		
		// Replaces any earlier invoice map in the shared typeToSummariesMap, even when no rows
		// matched.
		typeToSummariesMap.put(DocumentType.INVOICE, map);
	}
}
