/*
 * Gathers the invoice data for a Z report covering one organization unit and one date interval. It
 * builds on ZDocumentData, which supplies the session, the interval, the unit, the collected
 * report lines and the document numbers. When revenues are requested and the base data is not
 * empty, the constructor runs the same grouped HQL query twice, first for receipts and then for
 * original VAT invoices, and turns each row into a ZReportLine. When a unit setting is on, it also
 * lists the discounted invoices for each sales agent. Other finders query cancelled invoice
 * numbers, group invoice numbers and cancelled sales orders in the same interval.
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
	 * Starts as an empty map, so hasReceiptDiscountLines answers false for every agent when the
	 * setting is off. It is replaced wholesale when the setting is on.
	 */
	private Map<Long,List<ReceiptDiscountLine>> discountsBySalesAgentId
		= new HashMap<>();

	public ZInvoicesData(Session session, SalesInterval salesInterval,
			boolean findRevenues) {
		super(session, salesInterval);
		// Receipts are added before original invoices, so their lines come first in the base
		// collection.
		if (findRevenues && !isEmpty()) {
			addReceipts();
			addOriginalInvoices();
		}
		if (OrganizationUnitSettings.getInstance()
				.isPrintReceiptDiscountsWithUserData()) {
			discountsBySalesAgentId = findDiscountsBySalesAgentId();
		}
	}

	private void addReceipts() {
		generate(false); // non-VAT invoices (receipts)
	}

	private void addOriginalInvoices() {
		generate(true); // VAT invoices (original invoices)
	}

	/**
	 * The query groups by currency, tax type and sales agent. For original invoices it also groups
	 * by the purchaser's VAT flag and the invoice id. Two EUR receipts by one agent with the same
	 * tax type therefore sum into one row, while two such original invoices stay two rows.
	 */
	private void generate(boolean originalInvoices) {
		Query query = getSession().createQuery(""
				+ "SELECT o.grossTotal.currency, "
				+ Order.Hql.grossTotalWithBothDiscounts("o2", "ol") + ", sap.id, "
				+ "\ntt.id \n"
				+ (originalInvoices ? ",pps.vatLiable \n" : "")
				+ "FROM Invoice i JOIN i.order o"
				+ "\nJOIN i.orderLines ol"
				+ "\nJOIN ol.order o2"
				+ "\nJOIN o.salesAgentParty sap"
				+ "\nLEFT OUTER JOIN ol.taxOnLine.taxType tt\n"
				// VATLiable is only needed for original invoices
				+ (originalInvoices
					? "LEFT JOIN o.purchaser pps \n" : "")
				+ "WHERE i.cancelled = false"
				+ "\nAND o.vendorParty = :organizationUnit "
				+ DateTimeInterval.Hql.createDateIntervalCondition("AND",
					getDateInterval(), "i.documentTimestamp")
				// vatInvoices = true -> original invoices
				+ "\nAND i.vatInvoice = :vatInvoices \n"
				+ "GROUP BY o.grossTotal.currency, tt.id, sap.id "
				+ (originalInvoices ? ", pps.vatLiable, i.id " : "")
		);
		query.setBoolean("vatInvoices", originalInvoices);
		query.setEntity("organizationUnit", getOrganizationUnit());
		DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());
		// Loads each sales agent only once per call, however many rows share that agent.
		Map<Long,Party> salesAgentsCacheMap = new HashMap<>();
		for (Object o : query.list()) {
			Object[] row = (Object[]) o;
			Money gross = new Money((BigDecimal) row[1], (Currency) row[0]);
			Long salesAgentId = (Long) row[2];
			if (!salesAgentsCacheMap.containsKey(salesAgentId)) {
				salesAgentsCacheMap.put(salesAgentId, (Party) getSession()
					.load(Party.class, salesAgentId));
			}
			Long taxTypeId = (Long) row[3];
			// Because the purchaser is left-joined, the flag may be null. Boolean.TRUE.equals maps
			// null to false. Receipts never select the flag and are always false.
			Boolean vatLiable = originalInvoices
				? Boolean.TRUE.equals(row[4]) : Boolean.FALSE;
			// A line without tax comes back as a null id from the outer join and is reported under
			// NULL_TAX_TYPE.
			TaxType taxType = taxTypeId == null ? NULL_TAX_TYPE :
				(TaxType) getSession().load(TaxType.class, taxTypeId);
			add(new ZDocumentData.ZReportLine(taxType, gross,
				salesAgentsCacheMap.get(salesAgentId), vatLiable));
		}
	}

	/**
	 * Builds one ReceiptDiscountLine per non-cancelled invoice whose order has a discount with a
	 * non-zero percentage. There is no vatInvoice filter here, so receipts and original invoices
	 * are both included.
	 */
	private Map<Long,List<ReceiptDiscountLine>> findDiscountsBySalesAgentId() {
		Map<Long,List<ReceiptDiscountLine>> data = new HashMap<>();
		Query query = getSession().createQuery(""
				+ "SELECT sa.party.id, i.number, o.discount, i.grossTotal "
				+ "FROM Invoice i JOIN i.order o JOIN o.salesAgent sa "
				+ "WHERE i.cancelled = false "
				+ "AND o.vendor.party = :organizationUnit "
				// filter out discounts with percentage == 0%
				+ "AND o.discount IS NOT NULL AND o.discount.percentage != 0 "
				+ DateTimeInterval.Hql.createDateIntervalCondition("AND",
					getDateInterval(), "i.documentTimestamp")
		);
		query.setEntity("organizationUnit", getOrganizationUnit());
		DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());
		Iterator<Object[]> iterator = query.iterate();
		while (iterator.hasNext()) {
			Object[] row = iterator.next();
			Long salesAgentId = (Long) row[0];
			DocumentNumber invoiceNumber = (DocumentNumber) row[1];
			Discount discount = (Discount) row[2];
			Money grossTotal = (Money) row[3];
			// Lists are created on demand, so an agent appears as a key only if it has at least
			// one line.
			if (!data.containsKey(salesAgentId)) {
				data.put(salesAgentId, new ArrayList<ReceiptDiscountLine>());
			}
			data.get(salesAgentId).add(new ReceiptDiscountLine(
				invoiceNumber, grossTotal, discount));
		}
		return data;
	}

	public boolean hasReceiptDiscountLines(Party salesAgent) {
		return discountsBySalesAgentId.containsKey(salesAgent.getId());
	}

	/**
	 * Returns null-backed only if the agent has no entry, and wrapping null throws
	 * NullPointerException. Check hasReceiptDiscountLines first.
	 */
	public List<ReceiptDiscountLine> getReceiptDiscountLines(
			Party salesAgent) {
		return Collections.unmodifiableList(
			discountsBySalesAgentId.get(salesAgent.getId()));
	}

	@Override
	protected Query getNumbersQuery() {
		// Cancelled invoices are not filtered out here. The cancelled flag is selected with each
		// number so that cancelled ones can later be told apart.
		Query query = getSession().createQuery(""
				+ "SELECT DISTINCT i.number, i.cancelled FROM Invoice i "
				+ "WHERE i.order.vendorParty = :organizationUnit "
				+ DateTimeInterval.Hql.createDateIntervalCondition("AND",
					getDateInterval(), "i.documentTimestamp")
		);
		query.setEntity("organizationUnit", getOrganizationUnit());
		DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());
		return query;
	}

	/**
	 * Keeps only the numbers from getNumbers that report themselves as cancelled, in the order
	 * getNumbers returns them.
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
	 * Links each invoice's order to a SalesOrder of type GROUP through so = o. Cancelled invoices
	 * are not excluded, and the numbers are sorted by their natural ordering.
	 */
	public List<DocumentNumber> findGroupInvoiceNumbers() {
		Query query = getSession().createQuery(""
				+ "SELECT i.number FROM Invoice i JOIN i.order o, "
				+ "SalesOrder so "
				+ "WHERE 1=1"
				+ " AND o.vendorParty = :organizationUnit "
				+ "AND so = o AND so.salesOrderType = 'GROUP' "
				+ DateTimeInterval.Hql.createDateIntervalCondition("AND",
					getDateInterval(), "i.documentTimestamp")
				+ " "
		);
		query.setEntity("organizationUnit", getOrganizationUnit());
		DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());
		List<DocumentNumber> list = new ArrayList<>(query.list());
		Collections.sort(list);
		return list;
	}

	/**
	 * Uses the order's creation timestamp rather than an invoice timestamp, so an order counts in
	 * the interval in which it was created.
	 */
	public List<DocumentNumber> findCancelledOrders() {
		Query query = getSession().createQuery(""
			+ "SELECT DISTINCT so.number FROM SalesOrder so "
			+ "WHERE so.status = 'CANCELLED'"
			+ " AND so.vendorParty = :organizationUnit "
			+ DateTimeInterval.Hql.createDateIntervalCondition("AND",
				getDateInterval(), "so.createdTimestamp")
			+ " "
		);
		query.setEntity("organizationUnit", getOrganizationUnit());
		DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());
		return query.list();
	}

	/**
	 * A plain holder with no setters, built only in findDiscountsBySalesAgentId from an invoice
	 * number, the invoice gross total and the order discount.
	 */
	public static class ReceiptDiscountLine {

		private DocumentNumber receiptNumber;
		private Money receiptAmount;
		private Discount discount;

		public ReceiptDiscountLine(DocumentNumber receiptNumber,
				Money receiptAmount, Discount discount) {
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
