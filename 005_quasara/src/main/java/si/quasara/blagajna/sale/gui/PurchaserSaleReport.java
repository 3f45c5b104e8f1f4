/*
 * Builds the data for a Jasper sales-by-purchaser report. The constructor stores the filters
 * chosen on the form, getParameters supplies the header values, and getDataSource hands Jasper a
 * source object. That object runs one HQL aggregation per selected document type and turns each
 * result tuple into a PurchaserSaleReportRow. It merges all rows, sorts them with the row's
 * compareTo, and then feeds them to the report one at a time through next and getFieldValue. The
 * query always selects fourteen columns, filling disabled parts with string literals, so the row
 * builder can read every tuple by fixed index.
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
	
	public PurchaserSaleReport(Collection<Party> organizationUnits, Party customer, boolean showOrgUnits, DateTimeInterval dateInterval,
	                           boolean showProducts, boolean showDeltaPrice, PurchaserSaleReportOrder orderBy, Set<DocumentType> documentTypes) {
		// A single interval is wrapped in a one-element set so both constructors share the same
		// query and header logic.
		this(organizationUnits, customer, showOrgUnits, Collections.singleton(dateInterval), showProducts, 
		     showDeltaPrice, orderBy, documentTypes);
	}

	public PurchaserSaleReport(Collection<Party> organizationUnits, Party customer, boolean showOrgUnits,
	                           Collection<DateTimeInterval> dateIntervals, boolean showProducts,
	                           boolean showDeltaPrice, PurchaserSaleReportOrder orderBy, Set<DocumentType> documentTypes) {
		// The superclass receives the compiled report template path, a null second argument and
		// the date intervals.
		super("/si/quasara/blagajna/sale/report/PurchaserSaleReport.jasper", null, dateIntervals);
		this.organizationUnits = organizationUnits;
		this.showOrgUnits = showOrgUnits;
		// The intervals are copied into a list because they are used twice: once for the header
		// text and once for the date conditions and their parameters in each query.
		this.dateIntervals = new ArrayList<>(dateIntervals);
		this.showProducts = showProducts;
		this.showDeltaPrice = showDeltaPrice;
		this.orderBy = orderBy;
		this.documentTypes = documentTypes;
		this.customer = customer;
		// Document types are checked only after the fields are set, but the exception still stops
		// construction. Without this check an empty set would run no queries and produce an empty
		// report without any warning.
		if (documentTypes.isEmpty()) {
			throw new UserException(I18n.i18n("PurchaseSaleReport.NoDocumentSelected", "At least one document type should be selected."));
		}
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<>();
		// This is the name of the current organization unit, not a value taken from
		// organizationUnits.
		parameters.put("organization", Party.currentOrganizationUnit().getName());
		// The names of the selected organization units are joined with newlines for the header.
		// The same is done for the localized date intervals below.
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
		// Each call creates a new source, and that source runs all of its queries at once in its
		// constructor using the session from getSession.
		return new MyDataSource(getSession());
	}
	
	private class MyDataSource implements JRDataSource {
		
		private Iterator<PurchaserSaleReportRow> iterator;
		private PurchaserSaleReportRow row;
		
		public MyDataSource(Session session) {
			List<PurchaserSaleReportRow> dataRows = new ArrayList<PurchaserSaleReportRow>();
			// Every document type has its own query shape, so results are collected per type and
			// only merged afterwards.
			for (DocumentType documentType : documentTypes) {
				dataRows.addAll(collectData(session, documentType));
			}
			// Sorting uses PurchaserSaleReportRow.compareTo, which depends on orderBy. Rows of
			// different document types are therefore interleaved by purchaser or by price, not
			// kept in blocks.
			Collections.sort(dataRows);
			iterator = dataRows.iterator();
		}

		/**
		 * Invoices are read from Invoice with its order lines, filtered on the cancelled flag and
		 * dated by the invoice document timestamp. Every other type is read from OrderLine,
		 * matched on salesOrderType equal to the type's name, excludes CANCELLED orders and is
		 * dated by the order creation time.
		 */
		@SuppressWarnings("unchecked")
		private List<PurchaserSaleReportRow> collectData(Session session, DocumentType documentType) {
			// Columns 0–5 hold product data, but only when products or delta price are shown.
			// Delta price needs pt.id to value inventory, so either flag joins and groups by
			// product. Columns 6–8 are gross total, net total and currency, 9–10 the purchaser,
			// 11–12 the vendor unit and 13 the inventory value sum. Grouping always includes
			// purchaser and currency, so one purchaser using two currencies yields two rows. The
			// purchaser is left-joined, so orders without one still appear with a null id and
			// name.
			Query query = session.createQuery(
					"SELECT "
					+ (!showProducts && !showDeltaPrice ? "'', '', '', '', '', '', " : "pt.id, pt.name, SUM(ol.quantity.amount), ptm.name, ptg.id, ptg.name, ")
					+ Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", \n"
					+ Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", \n"
					+ "ol.grossUnitPrice.currency, "
					+ "p.id, p.name, \n"
					+ (showOrgUnits ? "v.id, v.name, " : "'', '', ") + "\n"
					+ (showDeltaPrice ? 
							("SUM(ol.quantity.amount * calculate_inventory_unit_value(pt.id, " + (documentType.equals(DocumentType.INVOICE) ? "i.documentTimestamp" : "o.createdTimestamp") + ", ol.grossUnitPrice.currency))" + " \n") : "' '")
					+ "FROM "
					+ (documentType.equals(DocumentType.INVOICE) ? "Invoice i \n JOIN i.orderLines ol" : "OrderLine ol ")
					+ "\n"
					+ "JOIN ol.order o \n"
					+ (!showProducts && !showDeltaPrice ? "" : "JOIN ol.productType pt \n JOIN pt.metric ptm \n LEFT JOIN pt.productTypeGroup ptg \n")
					+ "LEFT JOIN o.purchaserParty p \n"
					+ (showOrgUnits ? "JOIN o.vendorParty v \n" : "")
					+ "WHERE "
					+ (documentType.equals(DocumentType.INVOICE) ? "i.cancelled = false " : "o.salesOrderType = '" + documentType.toString() + "' AND o.status <> 'CANCELLED' \n")
					+ DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, (documentType.equals(DocumentType.INVOICE) ? "i.documentTimestamp" : "o.createdTimestamp"))
					+ (showOrgUnits ? "AND v IN (:orgUnits) " : "")
					+ (isCustomerSelected() ? "AND o.purchaserParty = :customerParty " : "")
					+ "GROUP BY "
					+ (showOrgUnits ? "v.id, v.name, " : "")
					+ "p.id, p.name, "
					+ (!showProducts && !showDeltaPrice ? "\n" : "pt.id, pt.name,  ptm.name, ptg.id, ptg.name, \n")
					+ "ol.grossUnitPrice.currency \n"
			);
			// Binds the parameters that the date interval condition built into the query text
			// refers to.
			DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
			if (showOrgUnits) {
				// Named parameters are bound only when the matching clause was added to the query,
				// because binding a name that is absent from the query would fail.
				query.setParameterList("orgUnits", organizationUnits);
			}
			if (isCustomerSelected()) {
				query.setParameter("customerParty", customer);
			}
			// Hibernate's iterate returns each multi-column result as an Object[] in select order.
			return createDataRows(query.iterate(), documentType);
		}

		@SuppressWarnings("unchecked")
		private List<PurchaserSaleReportRow> createDataRows(Iterator iterator, DocumentType documentType) {
			List<PurchaserSaleReportRow> rows = new ArrayList<PurchaserSaleReportRow>();
			while (iterator.hasNext()) {
				Object[] row = (Object[]) iterator.next();
				// The instanceof checks turn the string literals used for switched-off columns
				// into nulls. For example, with products, delta price and org units all off,
				// row[0], row[4] and row[11] are empty strings and become null. The string columns
				// 1, 3, 5 and 12 keep the empty string.
				Long productTypeId = (row[0] instanceof Long ? (Long)row[0] : null);
				String productTypeName = (String)row[1];
				BigDecimal amount = (row[2] instanceof BigDecimal ? (BigDecimal)row[2] : null);
				String metric = (String)row[3];
				Long productTypeGroupId = (row[4] instanceof Long ? (Long)row[4] : null);
				String productTypeGroupName = (String)row[5];
				// Columns 6 to 10 come from the query whatever the flags are, so they are cast
				// directly. A null purchaser is handled by the row constructor.
				BigDecimal price = (BigDecimal)row[6];
				BigDecimal priceWithoutVAT = (BigDecimal)row[7];
				Currency currency = (Currency)row[8];
				Long purchaserId = (Long)row[9];
				String purchaserName = (String)row[10];
				Long orgUnitId = (row[11] instanceof Long ? (Long)row[11] : null);
				String orgUnitName = (String)row[12];
				// Column 13 is the literal ' ' when delta price is off, so inventoryValue becomes
				// null. The row's delta price then falls back to the net total.
				BigDecimal inventoryValue = (row[13] instanceof BigDecimal ? (BigDecimal)row[13] : null);
				rows.add(new PurchaserSaleReportRow(productTypeId, productTypeName, amount, metric, productTypeGroupId, productTypeGroupName, 
						price, priceWithoutVAT, currency, purchaserId, purchaserName, orgUnitId, orgUnitName, inventoryValue, documentType, orderBy));
			}
			return rows;
		}
		
		private boolean isCustomerSelected() {
			// A null customer means no purchaser restriction is added to the query and no
			// parameter is bound.
			return customer != null;
		}

		@Override
		public boolean next() throws JRException {
			// Returning false tells Jasper the data is exhausted. Rows are read only forward,
			// once.
			if (!iterator.hasNext()) {
				return false;
			}
			row = iterator.next();
			return true;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			// Reads the value named by the report field from the current row through
			// ReflectionUtils.getValueFromGetter, so report field names must match the row's
			// getters. Before the first successful next, row is still null.
			return ReflectionUtils.getValueFromGetter(row, field.getName());
		}
	}
	
}
