/*
 * Feeds a JasperReports template with sales grouped by product type, valued at inventory unit
 * value in the unit's currency. getParameters passes the layout flags and header text, and
 * getReport sets whether the first group starts a new page. getDataSource runs an HQL query whose
 * columns, joins and grouping depend on showOrgUnits and showProductTypeGroups. The data source
 * adds to its grand totals as rows are advanced, so the totals fields reflect the rows read so far
 * when they are evaluated.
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
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class SaleByPurchasePriceReport extends AbstractReportData {
	
	private boolean showOrgUnits;
	private List<DateTimeInterval> dateIntervals;
	private Collection<Party> organizationUnits;
	private boolean newPagePerOrgUnit;
	private boolean showProductTypes;
	private boolean showProductTypeGroups;
	
	public SaleByPurchasePriceReport(DateTimeInterval dateInterval, Collection<Party> organizationUnits, boolean showOrgUnits, boolean newPagePerOrgUnit, boolean showProductTypes, boolean showProductTypeGroups) {
		// Wraps the single interval so both constructors share one path.
		this(Collections.singleton(dateInterval), organizationUnits, showOrgUnits, newPagePerOrgUnit, showProductTypes, showProductTypeGroups);
	}

	public SaleByPurchasePriceReport(Collection<DateTimeInterval> dateIntervals, Collection<Party> organizationUnits, boolean showOrgUnits, boolean newPagePerOrgUnit, boolean showProductTypes, boolean showProductTypeGroups) {
		super("/si/quasara/blagajna/sale/report/SaleByPurchasePriceReport.jasper", I18n.i18n("SaleByPurchasePriceReport.Title", "Sale by purchase price"), dateIntervals);
		this.showOrgUnits = showOrgUnits;
		// The intervals are copied before sorting so the caller's collection is not reordered. The
		// sorted order is the one listed in includedDateIntervals.
		this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
		Collections.sort(this.dateIntervals);
		this.organizationUnits = organizationUnits;
		this.newPagePerOrgUnit = newPagePerOrgUnit;
		this.showProductTypes = showProductTypes;
		this.showProductTypeGroups = showProductTypeGroups;
	}
	
	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("showOrgUnits", showOrgUnits);
		parameters.put("organization", Party.currentOrganizationUnit().getName());
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
		parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
		parameters.put("showProductTypes", showProductTypes);
		parameters.put("showProductTypeGroups", showProductTypeGroups);
		return parameters;
	}
	
	@Override
	public JasperReport getReport() throws JRException {
		JasperReport report = super.getReport();
		// Only the first group of the loaded report is changed, and its page break follows the
		// form's new-page check box.
		report.getGroups()[0].setStartNewPage(newPagePerOrgUnit);
		return report;
	}
	
	@Override
	public JRDataSource getDataSource() {
		// Each call creates a new data source, so the query runs again and the grand totals start
		// empty.
		return new MyDataSource();
	}
	
	private class MyDataSource implements JRDataSource {
		
		private Iterator iterator;
		private Object[] row;
		private Currency currency;
		/**
		 * Both maps are keyed by currency and filled by next().
		 */
		private Map<Currency, Money> grandTotalsMap = new HashMap<Currency, Money>();
		private Map <Currency, Money> grandTotalsVATMap = new HashMap<Currency, Money>();
		private List<Object[]> rows;
		
		public MyDataSource() {
			// This currency is bound to the query for calculate_inventory_unit_value and labels
			// every Money built from a row.
			currency = OrganizationUnitSettings.getInstance().getCurrency();
			// Row columns are: 0 product type id, 1 name, 2 quantity sum, 3 value sum, 4 metric
			// name, 5 input tax percentage, 6 unit name or empty string, and 7 and 8 (group id and
			// name) only when showProductTypeGroups is set. The outer joins keep product types
			// that have no tax type or group, leaving those columns null. The GROUP BY lists every
			// non-aggregated column, so it changes with the same flags. The selected units filter
			// rows only when showOrgUnits is set.
			Query query = getSession().createQuery(
					"SELECT pt.id, pt.name, SUM(ol.quantity.amount), SUM(calculate_inventory_unit_value(pt.id, ol.inventory.group.id, i.documentTimestamp, :currency) * ol.quantity.amount), pt.metric.name, t.percentage"
					+ (showOrgUnits ? ", ou.name\n" : ", ''\n")
					+ (showProductTypeGroups ? ", ptg.id , ptg.name\n" : "\n")
					+ "FROM Invoice i \n"
					+ (showOrgUnits ? "JOIN i.order o JOIN o.vendorParty ou \n" : "")
					+ "JOIN i.orderLines ol\n"
					+ "JOIN ol.productType pt\n"
					+ "LEFT OUTER JOIN pt.inputTaxType t "
					+ (showProductTypeGroups ? "LEFT OUTER JOIN pt.productTypeGroup ptg \n" : "")
					+ "WHERE i.cancelled = false\n"
					+ (showOrgUnits ? " AND ou IN (:orgUnits)\n" : "")
					+ DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "i.documentTimestamp") + " "
					+ "GROUP BY " 
					+ (showOrgUnits ? "ou.name, " : "")
					+ (showProductTypeGroups ? "ptg.id, ptg.name, " : "")
					+ "pt.id, pt.name, pt.metric.name, t.percentage\n" 
					+ "ORDER BY "
					+ (showOrgUnits ? "ou.name, " : "")
					+ (showProductTypeGroups ? "ptg.name," : "") 
					+ "pt.name "	);
			DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
			query.setParameter("currency", currency, Hibernate.custom(CurrencyUserType.class));
			// Bound only when the query contains :orgUnits, which is exactly when showOrgUnits is
			// true.
			if(showOrgUnits) query.setParameterList("orgUnits", organizationUnits);
			// All rows are loaded at once and then walked by next().
			rows = query.list();
			iterator = rows.iterator();
		}
		
		@Override
		public boolean next() throws JRException {
			if(iterator.hasNext()) {
				row = (Object[]) iterator.next();
				// A row whose value sum is null is still returned but adds to neither grand total.
				BigDecimal decimalAmount = (BigDecimal) row[3];
				if(decimalAmount != null){
					Money amount = new Money(decimalAmount, currency);
					StatisticsUtils.addAmountToGrandTotals(grandTotalsMap, amount);
					BigDecimal VATpercentage = (BigDecimal) row[5];
					if(VATpercentage != null){
						// The VAT share is value × percentage / 100, so 200 at 22 gives 44.
						// Division by 100 always terminates, so divide without a scale cannot
						// throw here.
						StatisticsUtils.addAmountToGrandTotals(grandTotalsVATMap, amount.multiply(VATpercentage.divide(new BigDecimal(100))));
					}
				}
				return true;
			}
			return false;
		}
		
		@Override
		public Object getFieldValue(JRField field) throws JRException {
			// A null value sum yields null for both the price and VAT fields.
			BigDecimal priceAmount = row[3] instanceof BigDecimal ? (BigDecimal) row[3] : null;
			if("productName".equals(field.getName())) {
				return row[1];
			} else if("productId".equals(field.getName())) {
				return row[0];
			} else if("orgUnit".equals(field.getName())) {
				// Column 6 is present in every row, but the field returns null unless units are
				// shown.
				return showOrgUnits ? row[6] : null;
			} else if("metric".equals(field.getName())) {
				return row[4];
			}  else if("amount".equals(field.getName())) {
				return I18n.i18nQuantity((BigDecimal) row[2]);
			} else if("price".equals(field.getName())) {
				if(priceAmount != null){
					// Rounded half up to four decimals, so 12.34567 becomes 12.3457. Without a
					// unit currency the Money carries none.
					return currency != null ? new Money(priceAmount.setScale(4, BigDecimal.ROUND_HALF_UP), currency) 
					: new Money(priceAmount.setScale(4, BigDecimal.ROUND_HALF_UP));
				} else {
					return null;
				}
				
			} else if ("VAT".equals(field.getName())) {
				if(priceAmount != null){
					BigDecimal vatPercentage = (BigDecimal) row[5];
					if(vatPercentage !=null){
					// VAT is taken from the unrounded value and rounded only after multiplying. It
					// is null when the value or the tax percentage is missing.
					return currency !=null ? new Money(priceAmount.multiply(
							vatPercentage.divide(new BigDecimal(100))).setScale(4, BigDecimal.ROUND_HALF_UP),  currency) 
					: new Money(priceAmount.multiply(
							vatPercentage.divide(new BigDecimal(100))).setScale(4, BigDecimal.ROUND_HALF_UP));
					}					
				} 	
				return null;			
			} else if ("productTypeGroupId".equals(field.getName())) {
				// Columns 7 and 8 exist only with groups selected, so the flag also keeps the
				// index within the row.
				return showProductTypeGroups ? row[7] : null;
			} else if("productTypeGroupName".equals(field.getName())) {
				// Product types without a group get a localized placeholder name.
				return showProductTypeGroups ? (row[8] == null ? I18n.i18n("ProductTypeSaleReport.NoProductTypeGroup", "* no product type group") : row[8]) : null;
			} else if ("grandTotalVATSums".equals(field.getName())) {
				// Built from the totals that next() has accumulated so far.
				return StatisticsUtils.generateGrandTotalsString(grandTotalsVATMap);
			} else if ("grandTotalSums".equals(field.getName())) {
				return StatisticsUtils.generateGrandTotalsString(grandTotalsMap);
			} else {
				return null;
			}
		}	
	}
}
