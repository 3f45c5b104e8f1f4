/*
 * Gathers Z report data for the organization unit's invoices within the interval. It covers
 * invoice numbers with their cancellation flags, revenue lines from receipts and VAT invoices,
 * discounted receipts per sales agent, and lists of group-order invoice numbers and cancelled
 * orders. The constructor depends on the number list already built by ZDocumentData: revenue lines
 * are loaded only when requested and at least one number exists. Receipt lines are never VAT
 * liable, while VAT invoice lines take the purchaser's flag. Discount data is loaded only when the
 * organization unit setting asks for it; otherwise the map stays empty.
 */
package si.quasara.blagajna.sale.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.data.DateTimeInterval;

public class ZInvoicesData extends ZDocumentData {

	/**
	 * Keyed by the sales agent's party id. The map stays empty unless the print setting is on.
	 */
	private Map<Long, List<ReceiptDiscountLine>> discountsBySalesAgentId = new HashMap<Long, List<ReceiptDiscountLine>>();

	public ZInvoicesData(Session session, SalesInterval salesInterval, boolean findRevenues) {
		super(session, salesInterval);
		// isEmpty here reads the numbers gathered during super(...), so no revenue query runs for
		// an interval without invoices.
		if (findRevenues && !isEmpty()) {
			addReceipts();
			addOriginalInvoices();
		}

		if (OrganizationUnitSettings.getInstance().isPrintReceiptDiscountsWithUserData()) {
			discountsBySalesAgentId = findDiscountsBySalesAgentId();
		}
	}

	private void addReceipts() {
		generate(false);
	}

	private void addOriginalInvoices() {
		generate(true);
	}

	/**
	 * With originalInvoices false, the query reads receipts (vatInvoice = false) and returns four
	 * columns. With true, it reads VAT invoices, adds the purchaser's VAT flag as a fifth column
	 * and also groups by invoice. That gives one line per invoice, tax type and flag, instead of
	 * one per currency, tax type and agent.
	 */
	private void generate(boolean originalInvoices) {
		Query query = getSession().createQuery(new StringBuilder()
				.append("SELECT o.grossTotal.currency, ").append(Order.Hql.grossTotalWithBothDiscounts("o2", "ol")).append(", ")
				.append("sap.id, \n").append("tt.id \n")
				.append(originalInvoices ? ",pps.vatLiable \n" : "")
				.append("FROM Invoice i ").append("JOIN i.order o\n").append("JOIN i.orderLines ol\n")
				.append("JOIN ol.order o2\n")
				.append("JOIN o.salesAgentParty sap\n")
				.append("LEFT OUTER JOIN ol.taxOnLine.taxType tt\n")
				.append(originalInvoices ? "LEFT JOIN o.purchaser pps \n" : "")
				.append("WHERE i.cancelled = false\n")
				.append("AND o.vendorParty = :organizationUnit ")
				.append(DateTimeInterval.Hql.createDateIntervalCondition("AND", getDateInterval(), "i.documentTimestamp")).append("\n")
				.append("AND i.vatInvoice = :vatInvoices \n")
				.append("GROUP BY o.grossTotal.currency, tt.id, sap.id ").append(originalInvoices ? ", pps.vatLiable, i.id " : "").toString());
		query.setBoolean("vatInvoices", originalInvoices);
		query.setEntity("organizationUnit", getOrganizationUnit());

		DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());

		Map<Long, Party> salesAgentsCacheMap = new HashMap<Long, Party>();
		for (Object[] row : (List<Object[]>) query.list()) {
			BigDecimal total = (BigDecimal) row[1];
			Money gross = new Money(total, (Currency) row[0]);
			Long salesAgentId = (Long) row[2];
			if (!salesAgentsCacheMap.containsKey(salesAgentId)) {
				salesAgentsCacheMap.put(salesAgentId, (Party) getSession().load(Party.class, salesAgentId));
			}
			Long taxTypeId = (Long) row[3];
			// row[4] exists only for VAT invoices. A null flag from a missing purchaser counts as
			// false, and receipt lines are never VAT liable.
			Boolean vatLiable = originalInvoices ? Boolean.TRUE.equals(row[4]) : Boolean.FALSE;
			TaxType taxType = taxTypeId == null ? NULL_TAX_TYPE : (TaxType) getSession().load(TaxType.class, taxTypeId);
			add(new ZReportLine(taxType, gross, salesAgentsCacheMap.get(salesAgentId), vatLiable));
		}
	}

	/**
	 * Lists every non-cancelled invoice in the interval whose order discount has a nonzero
	 * percentage, regardless of vatInvoice. Entries are grouped by the sales agent's party id and
	 * kept in the order the rows arrive.
	 */
	private Map<Long, List<ReceiptDiscountLine>> findDiscountsBySalesAgentId() {
		Map<Long, List<ReceiptDiscountLine>> data = new HashMap<Long, List<ReceiptDiscountLine>>();
		Query query = getSession().createQuery(
				"SELECT sa.party.id, i.number, o.discount, i.grossTotal "
				+ "FROM Invoice i JOIN i.order o JOIN o.salesAgent sa " +
				"WHERE i.cancelled = false " +
				"AND o.vendor.party = :organizationUnit " +
				"AND o.discount IS NOT NULL " +
				"AND o.discount.percentage != 0 "
						+ DateTimeInterval.Hql.createDateIntervalCondition("AND", getDateInterval(),
						"i.documentTimestamp"));
		query.setEntity("organizationUnit", getOrganizationUnit());

		DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());

		Iterator<Object[]> iterator = query.iterate();
		while (iterator.hasNext()) {
			Object[] row = iterator.next();
			Long salesAgentId = (Long) row[0];
			DocumentNumber invoiceNumber = (DocumentNumber) row[1];
			Discount discount = (Discount) row[2];
			Money grossTotal = (Money) row[3];
			if (!data.containsKey(salesAgentId)) {
				data.put(salesAgentId, new ArrayList<ReceiptDiscountLine>());
			}
			data.get(salesAgentId).add(new ReceiptDiscountLine(invoiceNumber, grossTotal, discount));
		}

		return data;
	}

	/**
	 * Looks up by party id, so the map does not depend on Party equality.
	 */
	public boolean hasReceiptDiscountLines(Party salesAgent) {
		return discountsBySalesAgentId.containsKey(salesAgent.getId());
	}

	/**
	 * Call this only when hasReceiptDiscountLines is true. For an agent without entries the lookup
	 * returns null, and Collections.unmodifiableList throws NullPointerException on null.
	 */
	public List<ReceiptDiscountLine> getReceiptDiscountLines(Party salesAgent) {
		return Collections.unmodifiableList(discountsBySalesAgentId.get(salesAgent.getId()));
	}

	/**
	 * Includes cancelled invoices. The second column becomes each number's cancelled flag in
	 * formatDocumentNumbers, and DISTINCT keeps one row per number and flag pair.
	 */
	@Override
	protected Query getNumbersQuery() {
		Query query = getSession().createQuery(
				"SELECT DISTINCT i.number, i.cancelled FROM Invoice i WHERE i.order.vendorParty = :organizationUnit "
						+ DateTimeInterval.Hql.createDateIntervalCondition("AND", getDateInterval(),
						"i.documentTimestamp"));
		query.setEntity("organizationUnit", getOrganizationUnit());

		DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());

		return query;
	}

	/**
	 * Filters the numbers loaded during construction, so no further query runs.
	 */
	public List<DocumentNumber> getCancelledInvoiceNumbers() {
		List<DocumentNumber> list = new ArrayList<DocumentNumber>();
		for (DocumentNumber invoiceNumber : getNumbers()) {
			if (invoiceNumber.isCancelled()) {
				list.add(invoiceNumber);
			}
		}

		return list;
	}

	/**
	 * Joins SalesOrder to the invoice's order by identity in order to filter on salesOrderType
	 * GROUP. The result is sorted by DocumentNumber's natural order.
	 */
	public List<DocumentNumber> findGroupInvoiceNumbers() {
		Query query = getSession().createQuery(
				"SELECT i.number FROM Invoice i JOIN i.order o, SalesOrder so WHERE 1=1 AND o.vendorParty = :organizationUnit"
						+ " AND so = o AND so.salesOrderType = 'GROUP' "
						+ DateTimeInterval.Hql.createDateIntervalCondition("AND", getDateInterval(),
						"i.documentTimestamp")
						+ " ");
		query.setEntity("organizationUnit", getOrganizationUnit());

		DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());

		List<DocumentNumber> list = new ArrayList<DocumentNumber>(query.list());
		Collections.sort(list);
		return list;
	}

	/**
	 * Uses the order's creation time, not the invoice time, for the date window, and returns the
	 * query's unsorted list of order numbers.
	 */
	public List<DocumentNumber> findCancelledOrders() {
		Query query = getSession().createQuery(
				"SELECT DISTINCT so.number FROM SalesOrder so WHERE so.status = 'CANCELLED' AND so.vendorParty = :organizationUnit "
						+ DateTimeInterval.Hql.createDateIntervalCondition("AND", getDateInterval(),
						"so.createdTimestamp")
						+ " ");
		query.setEntity("organizationUnit", getOrganizationUnit());

		DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());

		return query.list();
	}

	public static class ReceiptDiscountLine {
		private DocumentNumber receiptNumber;
		private Money receiptAmount;
		private Discount discount;

		public ReceiptDiscountLine(DocumentNumber receiptNumber, Money receiptAmount, Discount discount) {
			this.receiptNumber = receiptNumber;
			this.receiptAmount = receiptAmount;
			this.discount = discount;
		}

		public DocumentNumber getReceiptNumber() {
			return receiptNumber;
		}

		public Money getReceiptAmount() {
			return receiptAmount;
		}

		public Discount getDiscount() {
			return discount;
		}
	}

}
