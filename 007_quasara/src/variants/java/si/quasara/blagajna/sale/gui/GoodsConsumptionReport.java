/*
 * Builds a goods consumption report for JasperReports by summing inventory events per product
 * type, optionally split by organization unit, product type group and inventory. The constructors
 * fix the filters and flags, getParameters supplies header values, and getDataSource returns a
 * fresh MyDataSource. That data source runs one HQL aggregate query when it is constructed and
 * maps each result row to report fields by column index. The flags decide both the query shape and
 * which fields return values, so they must stay in step.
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

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;

import org.hibernate.Hibernate;
import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyUserType;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class GoodsConsumptionReport extends AbstractReportData {
	private Collection<Party> organizationUnits;
	private Collection<Inventory> inventories;
	private List<DateTimeInterval> dateIntervals;
	private boolean showOrgUnits;
	private boolean showProductTypeGroups;
	// flags to filter by InventoryEvent's with inventory or party attributes
	private boolean isOrgUnitReport;
	private boolean isInventoryReport;


	public GoodsConsumptionReport(Collection<Party> organizationUnits, Collection<Inventory> inventories, DateTimeInterval dateInterval, boolean showOrgUnits, boolean showProductTypeGroups, boolean isOrgUnitReport) {
		this(organizationUnits, inventories, Collections.singleton(dateInterval), showOrgUnits, showProductTypeGroups, isOrgUnitReport);
	}

	public GoodsConsumptionReport(Collection<Party> organizationUnits, Collection<Inventory> inventories, Collection<DateTimeInterval> dateIntervals, boolean showOrgUnits, boolean showProductTypeGroups, boolean isOrgUnitReport) {
		super("/si/quasara/blagajna/sale/report/GoodsConsumptionReport.jasper", I18n.i18n("GoodsConsumptionReport.WindowTitle", "Goods consumption report"), dateIntervals);
		this.organizationUnits = organizationUnits;
		this.inventories = inventories;
		// The intervals are copied and sorted, so the caller's collection is not reordered and the
		// header list and query conditions see them in order.
		this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
		Collections.sort(this.dateIntervals);
		// Org unit grouping only applies to org unit reports, and isInventoryReport is always the
		// opposite of isOrgUnitReport.
		this.showOrgUnits = showOrgUnits && isOrgUnitReport; // ensures only one of boolean flags is true
		this.showProductTypeGroups = showProductTypeGroups;
		this.isOrgUnitReport = isOrgUnitReport;
		this.isInventoryReport = !isOrgUnitReport;
	}

	@Override
	public JasperReport getReport() throws JRException {
		return super.getReport();
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("organization", Party.currentOrganizationUnit().getName());
		parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
		parameters.put("allInventories", StringUtils.build(inventories, "\n", "\n", "name"));
		parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
		parameters.put("defaultCurrency", OrganizationUnitSettings.getInstance().getCurrency().toLocalizedString());
		parameters.put("showOrgUnits", showOrgUnits);
		parameters.put("showInventories", isInventoryReport);
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		parameters.put("showProductTypeGroups", showProductTypeGroups);
		parameters.put("showCodes", GlobalSettings.getInstance().isCodeOnProductTypeOptionVisible());		
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		return new MyDataSource();
	}

	/**
	 * Each instance holds its own query cursor, so every getDataSource call starts reading from
	 * the first row again.
	 */
	private class MyDataSource implements JRDataSource {
		private Iterator<Object[]> iterator;
		private Object[] row;
		private Currency currency;

		public MyDataSource() {
			currency = OrganizationUnitSettings.getInstance().getCurrency();

			// Columns always sit at fixed positions 0 to 11. Disabled groupings put empty string
			// pairs in their place, so getFieldValue can use constant indexes. The event date is
			// the first non-null of the order event timestamp, the stock update timestamp and the
			// sales interval end. That same date drives both the unit value lookup and the
			// interval filter. Only events with no inventory revision count, and only those either
			// without an order event or from a DispatchEvent.
			final Query consumptionQuery = getSession().createQuery(
			"SELECT pt.id, SUM(ie.amount), SUM(ie.amount * calculate_inventory_unit_value(pt.id, coalesce(pe.timestamp, si.stockUpdateTimestamp, si.dateInterval.toDate), :currency)) \n" +
				", pt.metric, pt.name \n" +
				(showOrgUnits ?
					", coalesce(p.id, ou.id), coalesce(p.name, ou.name) " :
					", '', '' "
				) +
				(showProductTypeGroups ?
					", ptg.id, ptg.name " :
					", '', '' \n"
				) +
				(isInventoryReport ?
					", inv.id, inv.name \n" :
					", '', '' \n"
				) +
				", pt.code " +
				"FROM InventoryEvent ie \n" +
					(!isOrgUnitReport ? "JOIN ie.inventory inv \n" : "") +
					"LEFT JOIN ie.orderEvent pe \n" +
					"LEFT JOIN pe.order o " +
					(showOrgUnits? "LEFT JOIN o.vendorParty p \n" : "") +
					"LEFT JOIN ie.salesInterval si \n" +
					(showOrgUnits ? "LEFT JOIN si.organizationUnit ou \n" : "") +
					"JOIN ie.productType pt \n" +
				(showProductTypeGroups ? "LEFT OUTER JOIN pt.productTypeGroup ptg \n" : "") +
				"WHERE ie.inventoryRevision IS NULL \n" +
				"AND (pe.id IS NULL OR pe.class = DispatchEvent) \n" +
				(showOrgUnits ? "AND coalesce(p, ou) IN (:orgUnits) " : "")  +
				(isInventoryReport ? "AND inv IN (:inventories) " : "")  +
				DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, 
					"coalesce(pe.timestamp, si.stockUpdateTimestamp, si.dateInterval.toDate)") + " "	+
			"GROUP BY " +
					(showOrgUnits ? "p.id, p.name, ou.id, ou.name, " : "") +
				(showProductTypeGroups ? "ptg.id, ptg.name, " : "") +
					(isInventoryReport ? "inv.id, inv.name, " : "") +
			"pt.id , pt.name, pt.metric, pt.code \n" +
			"ORDER BY " +
					(showOrgUnits ? "p.name, ":"") +
					(isInventoryReport ? "inv.id, inv.name, " : "") +
					(showProductTypeGroups ? "ptg.name, " : "") +
					"pt.name"
			);

			// Named parameters are bound only when their clause was added to the query; org units
			// and inventories follow the same flags used to build it.
			DateTimeInterval.Hql.setQueryParameters(consumptionQuery, dateIntervals);
			consumptionQuery.setParameter("currency", currency, Hibernate.custom(CurrencyUserType.class));
			if (showOrgUnits) {
				consumptionQuery.setParameterList("orgUnits", organizationUnits);
			}
			if (isInventoryReport) {
				consumptionQuery.setParameterList("inventories", inventories);
			}

			// iterate returns rows lazily as the report calls next.
			iterator = consumptionQuery.iterate();
		}

		@Override
		public boolean next() throws JRException {
			if (iterator.hasNext()) {
				row = iterator.next();
				return true;
			}
			return false;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			// Row layout: 0 product type id, 1 summed amount, 2 summed value, 3 metric, 4 name, 5
			// and 6 org unit, 7 and 8 group, 9 and 10 inventory, 11 code.
			if ("orgUnitId".equals(field.getName())) {
				return showOrgUnits ? row[5] : null;
			} else if ("orgUnitName".equals(field.getName())) {
				return showOrgUnits ? row[6] : null;
			} else if ("purchaseValue".equals(field.getName())) {
				// The summed value is negated before rounding, in the same way as the quantity.
				return row[2] != null ? (new Money((BigDecimal) row[2], currency)).negate().round() : null;
			} else if ("purchasePrice".equals(field.getName())) {
				BigDecimal quantityAmount = (BigDecimal) row[1];
				// A zero or null quantity yields no price instead of a division error. The int
				// argument of this BigDecimal.divide overload is a rounding mode, so the quotient
				// keeps row[2]'s scale. For example, a value of -12.50 divided by a quantity of -5
				// gives 2.50.
				if (row[2] != null && quantityAmount != null && quantityAmount.compareTo(new BigDecimal(0)) != 0) {
					return (new Money(((BigDecimal) row[2]).divide(quantityAmount, 3), currency)).round();
				} else {
					return null;
				}
			} else if ("productTypeId".equals(field.getName())) {
				return row[0];
			} else if ("productTypeName".equals(field.getName())) {
				return row[4];
			} else if ("productTypeCode".equals(field.getName())) {
				return row[11];
			} else if ("quantity".equals(field.getName())) {
				// Quantity is negated with no null check, so a row with a null amount would fail
				// here.
				return new Quantity(((BigDecimal) row[1]).negate(), (Metric) row[3]);
			} else if ("productTypeGroup".equals(field.getName())) {
				return showProductTypeGroups ? row[7]  : null;
			} else if ("productTypeGroupName".equals(field.getName())) {
				// Products without a group come back from the outer join with a null name and are
				// shown under a localized placeholder label.
				return showProductTypeGroups ? (row[8] == null ? I18n.i18n("GoodsConsumptionReport.NoProductTypeGroup", "* no product type group") : row[8]) : null;
			} else if ("inventoryId".equals(field.getName())) {
				return isOrgUnitReport ? null : row[9];
			} else if ("inventoryName".equals(field.getName())) {
				return isOrgUnitReport ? null : row[10];
			}
			return null;
		}
	}
}
