/*
 * Builds the invoice rows for a document summary list. findInvoices runs one HQL query that
 * projects invoice, order, party, workstation and payment data into DocumentSummary objects. The
 * query is narrowed by the inherited filter conditions and by the payment status, payment method
 * and payment-change options. The returned rows are then filtered in memory and recorded by
 * document id. getList refreshes the date interval, then collects results for the selected
 * document type through the inherited findDocuments.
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
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.util.DateUtils;

public class DocumentSummariesFilterForm extends DocumentFilterForm<DocumentSummary> {

	public static final Logger LOG = Logger.getLogger(DocumentSummariesFilterForm.class);
	
	public DocumentSummariesFilterForm() {
		this(null);
	}
	
	public DocumentSummariesFilterForm(DocumentType initialDocumentType) {
		super(initialDocumentType, false, true);
	}
	
	@Override
	protected void findInvoices(Session session, List<DocumentSummary> invoices, Integer maxResults) {
		// The select mixes aggregates (the payment-method subquery and the aggr_concat of
		// additional service point names) with plain columns, so any new non-aggregated column
		// must also be added to the GROUP BY. NOT_PAID keeps invoices whose gross amount is
		// greater than the paid total, for example 100 gross with 60 paid. OVERPAID keeps the
		// reverse.
		String hqlInvoices = "SELECT "+newSummaryStatement()+"(o.id, i.id, i.number, i.cancelled, i.documentTimestamp, "
				+ "o.discount, v.id, v.name, sa.name, p.party.id, p.name, dr.party.id, "+"dr.name, o.comment, i.printCount, i.grossTotal, i.netTotal, i.paidTotalAmount, i.grossTotal.currency, "
				+ "(SELECT aggr_concat_distinct(pm.name) FROM AcceptedPayment ape JOIN ape.paymentMethod pm WHERE ape.invoice = i), "
				+ "concat_func(sp.name, aggr_concat(asp.name)), i.creditNoteConfirmationDate, i.dispatchDateInterval, "
				+ "i.paymentDueDate, i.taxReference, i.vatTimestamp, i.protectedTaxReference, "
				+ "i.isExportedToAccounting, i.specialInvoiceType, i.technicallyVoided, i.zzBool1, i.zzString1, w.name, i.exportedToExternalSystem)"
				+ "FROM Invoice i "
				+ "JOIN i.order o "
				+ "LEFT OUTER JOIN o.servicePoint sp "
				+ "LEFT OUTER JOIN o.additionalServicePoints asp "
				+ "JOIN o.salesAgent sa "
				+ "LEFT OUTER JOIN o.purchaser p "
				+ "LEFT OUTER JOIN o.deliveryReceiver dr "
				+ "LEFT OUTER JOIN o.vendor v "
				+ "LEFT OUTER JOIN i.workstation w "
				+ createWhereExpression("i", "v", "p", "sa")
				+ getSpecialInvoiceTypeCondition()
				+ (getPaymentStatus() == PaymentStatus.NOT_PAID ? " AND i.grossTotal.amount > i.paidTotalAmount" : "")
				+ (getPaymentStatus() == PaymentStatus.OVERPAID ? " AND i.grossTotal.amount < i.paidTotalAmount" : "")
				+ (getPaymentMethod() == null ? "" : " AND EXISTS (SELECT 1 FROM AcceptedPayment p WHERE p.paymentMethod = :paymentMethod AND p.invoice = i) ")
				+ (isWithPaymentChangesOnly() ? " AND EXISTS (SELECT 1 FROM AmendPaymentEvent ape WHERE ape.originalPayment IS NOT NULL AND ape.order = o) " : "")
				+ getSalesIntervalCondition()
				+ " GROUP BY o.id, i.id, i.number, i.discount, i.order, p.party.id, p.name, dr.party.id, dr.name, sp.name, sa.name, "
				+ "i.documentTimestamp, i.cancelled, i.paidTotalAmount, v.id, v.name, o.comment, o.discount, i.printCount, "
				+ "i.grossTotal, i.grossTotal.currency, i.netTotal, i.creditNoteConfirmationDate, i.dispatchDateInterval, "
				+ "i.paymentDueDate, i.taxReference, i.vatTimestamp, i.protectedTaxReference, "
				+ "i.isExportedToAccounting, i.specialInvoiceType, i.technicallyVoided, i.zzBool1, i.zzString1, w.name, i.exportedToExternalSystem";
		Query query = session.createQuery(hqlInvoices);
		setQueryParameters(query, session);
		// The :paymentMethod placeholder exists in the HQL only when a payment method is set, so
		// the parameter is bound under the same condition.
		if (getPaymentMethod() != null) query.setParameter("paymentMethod", getPaymentMethod());
		// The limit applies to database rows before the in-memory checks below, so fewer than
		// maxResults summaries can result.
		if (maxResults != null) query.setMaxResults(maxResults);
		
		Map<Long, DocumentSummary> map = new HashMap<>();
		List<DocumentSummary> list = query.list();
		for (DocumentSummary summ : list) {
			// The VIES-only check runs only for the isDrKonekt default party. It keeps a row only
			// if the purchaser is VAT liable and its main address country is in the EU and is not
			// Slovenia. A missing purchaser, address or country drops the row. This loads one
			// Party per row.
			if (Party.defaultParty().isDrKonekt() && isOnlyVies()) {
				if (summ.getPurchaserPartyId() == null) continue;
				Party purchaser = (Party)session.load(Party.class, summ.getPurchaserPartyId());
				if (!purchaser.isVatLiable()) continue;
				GeographicAddress ga = purchaser.getMainGeographicAddress();
				if (ga == null || ga.getCountry() == null || ga.getCountry() == Country.SLOVENIA 
						|| !ga.getCountry().isEu()) {
					continue;
				}
			}
			// Rows are skipped when the VAT date and the document timestamp give the same
			// DateUtils.getMonth value. Rows with no VAT date are always kept.
			if (isOnlyShowThoseWithVatDateInDifferenteDifferentMonth() && summ.getVatDate() != null &&
					DateUtils.getMonth(summ.getDocumentTimestamp()) == DateUtils.getMonth(summ.getVatDate())) {
				continue;
			}

			summ.setDocumentType(DocumentType.INVOICE);
			// If a document id is repeated, the map keeps the last summary while the list keeps
			// every one.
			map.put(summ.getDocumentId(), summ);
			invoices.add(summ);
		}
		
		// This replaces any earlier invoice entry with this call's results.
		typeToSummariesMap.put(DocumentType.INVOICE, map);
		
	}
	
	@Override
	public Collection<? extends DocumentSummary> getList(Session session, Integer maxResults) {
		// This runs before any query, so the filters read the updated interval.
		updateDateInterval(session);
		
		List<DocumentSummary> list = new ArrayList<>();
		findDocuments(session, list, getSelectedDocumentType(), maxResults);
		return list;
	}
}
