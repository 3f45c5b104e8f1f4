/*
 * Feeds a Jasper report of sales grouped by purchaser and currency, optionally broken down by
 * product and by vendor organization unit, with an optional inventory-value column. The
 * constructor stores the filters and rejects an empty document-type set. getParameters turns the
 * filters into header text. getDataSource builds a data source that runs one HQL aggregation per
 * document type, merges and sorts the results, and then hands them to Jasper row by row. The
 * showProducts, showDeltaPrice and showOrgUnits flags shape both the query columns and the
 * parameters.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public class PurchaserSaleReport extends AbstractReportData {

	private Collection<Party> organizationUnits;

	private boolean showOrgUnits;

	private List<DateTimeInterval> dateIntervals;

	private boolean showProducts;

	private boolean showDeltaPrice;

	private PurchaserSaleReportOrder orderBy;

	private Set<DocumentType> documentTypes;

	private Party customer;

	public PurchaserSaleReport(Collection<Party> organizationUnits, Party customer, boolean showOrgUnits, DateTimeInterval dateInterval, boolean showProducts, boolean showDeltaPrice,
			PurchaserSaleReportOrder orderBy, Set<DocumentType> documentTypes) {
		// Wraps the single interval in a one-element set and delegates to the collection
		// constructor.
		this(organizationUnits, customer, showOrgUnits, Collections.singleton(dateInterval), showProducts, showDeltaPrice, orderBy, documentTypes);
	}

	public PurchaserSaleReport(Collection<Party> organizationUnits, Party customer, boolean showOrgUnits, Collection<DateTimeInterval> dateIntervals, boolean showProducts, boolean showDeltaPrice,
			PurchaserSaleReportOrder orderBy, Set<DocumentType> documentTypes) {
		super("/si/quasara/blagajna/sale/report/PurchaserSaleReport.jasper", null, dateIntervals);
		this.organizationUnits = organizationUnits;
		this.showOrgUnits = showOrgUnits;
		// Copied into a list, so the header text and every query condition use the same intervals
		// in the same order.
		this.dateIntervals = new ArrayList<>(dateIntervals);
		this.showProducts = showProducts;
		this.showDeltaPrice = showDeltaPrice;
		this.orderBy = orderBy;
		this.documentTypes = documentTypes;
		this.customer = customer;
		// Runs after the fields are set; an empty set would otherwise produce a report that runs
		// no query and has no rows.
		if (documentTypes.isEmpty())
			throw new UserException(I18n.i18n("PurchaseSaleReport.NoDocumentSelected", "At least one document type should be selected."));
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("organization", Party.currentOrganizationUnit().getName());
		parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
		parameters.put("showOrgUnits", showOrgUnits);
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
		parameters.put("showProducts", showProducts);
		parameters.put("showDeltaPrice", showDeltaPrice);
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		// Each call builds a new data source, and its constructor runs all the queries at once.
		return new MyDataSource(getSession());
	}

	private class MyDataSource implements JRDataSource {

		private Iterator<PurchaserSaleReportRow> iterator;
		private PurchaserSaleReportRow row;

		public MyDataSource(Session session) {
			List<PurchaserSaleReportRow> dataRows = new ArrayList<>();
			for (DocumentType documentType : documentTypes) {
				dataRows.addAll(collectData(session, documentType));
			}
			// Rows of all document types are sorted together by PurchaserSaleReportRow's natural
			// ordering; each row received orderBy when it was created.
			Collections.sort(dataRows);
			iterator = dataRows.iterator();
		}

		/**
		 * Builds and runs the aggregation query for one document type. Columns that are not shown
		 * are selected as empty literals so every result row keeps the same 14-column layout.
		 */
		private List<PurchaserSaleReportRow> collectData(Session session, DocumentType documentType) {
			// createDataRows reads the select list by position. Without products or delta price,
			// the six product columns are empty literals and products are neither joined nor
			// grouped, so totals are per purchaser, currency and optionally vendor. Delta price
			// needs the product join because calculate_inventory_unit_value takes pt.id. INVOICE
			// reads the order lines of non-cancelled invoices and dates them by document
			// timestamp. Any other type reads order lines whose salesOrderType equals the enum's
			// toString, skips cancelled orders and dates them by creation timestamp.
			Query query = session.createQuery("SELECT "
					+ (!showProducts && !showDeltaPrice ? "'', '', '', '', '', '', " : "pt.id, pt.name, SUM(ol.quantity.amount), ptm.name, ptg.id, ptg.name, ")
					+ Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", \n" + Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", \nol.grossUnitPrice.currency, p.id, p.name, \n"
					+ (showOrgUnits ? "v.id, v.name, " : "'', '', ") + "\n" + (showDeltaPrice ? "SUM(ol.quantity.amount * calculate_inventory_unit_value(pt.id, "
							+ (documentType.equals(DocumentType.INVOICE) ? "i.documentTimestamp" : "o.createdTimestamp") + ", ol.grossUnitPrice.currency)) \n" : "' '") + "FROM "
					+ (documentType.equals(DocumentType.INVOICE) ? "Invoice i \n JOIN i.orderLines ol" : "OrderLine ol ") + "\nJOIN ol.order o \n"
					+ (!showProducts && !showDeltaPrice ? "" : "JOIN ol.productType pt \n JOIN pt.metric ptm \n LEFT JOIN pt.productTypeGroup ptg \n") + "LEFT JOIN o.purchaserParty p \n"
					+ (showOrgUnits ? "JOIN o.vendorParty v \n" : "") + "WHERE " + (documentType.equals(DocumentType.INVOICE) ? "i.cancelled = false " : "o.salesOrderType = '" + documentType.toString() + "' AND o.status <> 'CANCELLED' \n")
					+ DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, (documentType.equals(DocumentType.INVOICE) ? "i.documentTimestamp" : "o.createdTimestamp")) + (showOrgUnits ? "AND v IN (:orgUnits) " : "")
					+ (isCustomerSelected() ? "AND o.purchaserParty = :customerParty " : "") + "GROUP BY "
					+ (showOrgUnits ? "v.id, v.name, " : "") + "p.id, p.name, "
					+ (!showProducts && !showDeltaPrice ? "\n" : "pt.id, pt.name,  ptm.name, ptg.id, ptg.name, \n") + "ol.grossUnitPrice.currency \n");
			// Binds the parameters that createDateIntervalsCondition put into the query text; both
			// calls receive the same interval list.
			DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
			if (showOrgUnits)
				query.setParameterList("orgUnits", organizationUnits);
			if (isCustomerSelected())
				query.setParameter("customerParty", customer);
			// iterate() yields one Object array per group.
			return createDataRows(query.iterate(), documentType);
		}

		private List<PurchaserSaleReportRow> createDataRows(Iterator iterator, DocumentType documentType) {
			List<PurchaserSaleReportRow> rows = new ArrayList<PurchaserSaleReportRow>();
			while (iterator.hasNext()) {
				Object[] row = (Object[]) iterator.next();
				// An empty literal column arrives as a String, so the instanceof checks turn it
				// into null. The name columns are cast to String directly because a literal ''
				// already is one. The ' ' in column 13 likewise becomes a null inventory value.
				Long productTypeId = (row[0] instanceof Long) ? (Long) row[0] : null;
				String productTypeName = (String) row[1];
				BigDecimal amount = (row[2] instanceof BigDecimal) ? (BigDecimal) row[2] : null;
				String metric = (String) row[3];
				Long productTypeGroupId = (row[4] instanceof Long) ? (Long) row[4] : null;
				String productTypeGroupName = (String) row[5];
				BigDecimal price = (BigDecimal) row[6];
				BigDecimal priceWithoutVAT = (BigDecimal) row[7];
				Currency currency = (Currency) row[8];
				// p comes from a LEFT JOIN, so the purchaser id and name are null for orders
				// without a purchaser.
				Long purchaserId = (Long) row[9];
				String purchaserName = (String) row[10];
				Long orgUnitId = (row[11] instanceof Long) ? (Long) row[11] : null;
				String orgUnitName = (String) row[12];
				BigDecimal inventoryValue = (row[13] instanceof BigDecimal) ? (BigDecimal) row[13] : null;
				rows.add(new PurchaserSaleReportRow(productTypeId, productTypeName, amount, metric, productTypeGroupId, productTypeGroupName, price, priceWithoutVAT, currency, purchaserId, purchaserName,
						orgUnitId, orgUnitName, inventoryValue, documentType, orderBy));
			}
			return rows;
		}

		/**
		 * A null customer means all purchasers. The query text and the parameter binding both test
		 * this, so :customerParty is bound exactly when it appears in the query.
		 */
		private boolean isCustomerSelected() {
			return customer != null;
		}

		@Override
		public boolean next() throws JRException {
			if (!iterator.hasNext())
				return false;
			row = iterator.next();
			return true;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			// Jasper field names must match getter names on PurchaserSaleReportRow; row holds the
			// entry that the last next call moved to.
			return ReflectionUtils.getValueFromGetter(row, field.getName());
		}
	}

}
