/*
 * Supplies a JasperReports report that totals order lines of one document type over one or more
 * date intervals, per product type, currency, metric and tax type, optionally split further by
 * purchaser, product group, organization unit and day. The constructor fixes the options, and
 * getParameters loads and localizes two subreports and passes the option flags to the template.
 * getDataSource returns a fresh data source whose constructor runs one aggregate HQL query. As the
 * engine calls next() row by row, the data source derives the missing net or gross amount from the
 * row's tax type and adds gross amounts to per-tax-type totals. Those totals are handed out as a
 * nested data source only once the last row has been read.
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
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.StringUtils;

public class ConsumptionByDocumentsReport extends AbstractReportData {

	//Parameters and configuration:
	private List<DateTimeInterval> dateIntervals;
	private boolean byPurchaser;
	private boolean byProductType;
	private boolean byProductGroups;
	/**
	 * When true, the price column is the discounted gross sales total; when false, it is the
	 * inventory unit value times quantity, treated as a net amount.
	 */
	private boolean showSalesPrices;
	/**
	 * Not passed in: it is true whenever the organization unit set is non-empty, and it switches
	 * on the org unit join, filter, grouping and ordering in the query.
	 */
	private boolean groupByOrgUnits;
	private boolean byDays;
	private DocumentType documentType;
	private Set<Party> organizationUnits;
	private Party selectedParty;
	private boolean specifyVATbyTaxType;

	
	/**
	 * Single-interval form that delegates to the collection constructor; byConsumer becomes the
	 * byPurchaser flag.
	 */
	public ConsumptionByDocumentsReport(DateTimeInterval dateInterval, Set<Party> organizationUnits, boolean byConsumer, boolean byProductType,
      boolean showSalePrices, DocumentType documentType, boolean byProductGroups, Party selectedParty, boolean specifyVATbyTaxType, boolean byDays) {
	  this(Collections.singleton(dateInterval), organizationUnits, byConsumer, byProductType, showSalePrices, documentType, byProductGroups, selectedParty, specifyVATbyTaxType, byDays);
  }
	
	public ConsumptionByDocumentsReport(Collection<DateTimeInterval> dateIntervals, Set<Party> organizationUnits, boolean byConsumer, boolean byProductType,
	                                    boolean showSalePrices, DocumentType documentType, boolean byProductGroups, Party selectedParty, boolean specifyVATbyTaxType, boolean byDays) {
		super("/si/quasara/blagajna/sale/report/ConsumptionByDocumentsReport.jasper", I18n.i18n("ConsumptionByDocumentsReport.Title", "Consumption by documents report"));
		this.organizationUnits = organizationUnits;
		// Copies the intervals into a new list, so later changes to the caller's collection do not
		// reach the query.
		this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
		this.byPurchaser = byConsumer;
		this.byProductType = byProductType;
		this.showSalesPrices = showSalePrices;
		this.documentType = documentType;
		this.byProductGroups = byProductGroups;
		// organizationUnits must not be null; an empty set turns off org unit filtering and
		// grouping.
		this.groupByOrgUnits = !organizationUnits.isEmpty();
		this.selectedParty = selectedParty;
		this.specifyVATbyTaxType = specifyVATbyTaxType;
		this.byDays = byDays;
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		try {
			// Subreports are compiled .jasper resources on the classpath; each is localized before
			// being passed as a parameter for the main report to embed.
			JasperReport basicComponentsSubReport = (JasperReport)JRLoader.loadObject(getClass().getResourceAsStream("/si/quasara/blagajna/sale/report/ConsumptionByDocumentsBasicComponentsSubReport.jasper"));
			I18n.i18n(basicComponentsSubReport);
			parameters.put("basicComponentsSubReport", basicComponentsSubReport);
			JasperReport vatByTaxTypesSubReport = (JasperReport) JRLoader.loadObject(getClass().getResourceAsStream("/si/quasara/blagajna/sale/report/ConsumptionByDocumentsVATbyTaxTypeSubReport.jasper"));
			I18n.i18n(vatByTaxTypesSubReport);
			parameters.put("VATbyTaxTypesSubReport", vatByTaxTypesSubReport);
		}
		catch (JRException e) {
			// A missing or unreadable subreport aborts report creation as an unchecked exception.
			throw new RuntimeException(e);
		}

		parameters.put("organization", Party.currentOrganizationUnit().getName());
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
		parameters.put("byDays", byDays);
		parameters.put("byPurchaser", byPurchaser);
		parameters.put("byProductType", byProductType);
		parameters.put("byProductGroups", byProductGroups);
		parameters.put("showSalesPrices", showSalesPrices);
		parameters.put("isInternalConsumptionReport", documentType.equals(DocumentType.INTERNAL_CONSUMPTION));
		parameters.put("documentType", documentType.toLocalizedString());
		parameters.put("specifyVATbyTaxType", specifyVATbyTaxType);
		parameters.put("groupByOrgUnit", groupByOrgUnits);
		// The org unit name list is filled only when grouping by org units; otherwise the
		// parameter is null.
		parameters.put("allOrgUnits", groupByOrgUnits ? StringUtils.build(organizationUnits, "\n", "\n", "name") : null);
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		return new MyDataSource();
	}

	private class MyDataSource implements JRDataSource {

		/**
		 * Iterator over the query rows; getFieldValue also checks it to detect that the current
		 * row is the last one.
		 */
		private Iterator iterator;
		/**
		 * Current row; column positions are fixed by the query whatever grouping flags are set.
		 */
		private Object[] row;
		private Map<ProductTypeStatisticsRowKey, Object[]> compactedPurchasePriceRows = new HashMap<ProductTypeStatisticsRowKey, Object[]>();
		/**
		 * Gross totals per tax type in the default currency, built up by next(); rows without a
		 * tax type collect under a null key.
		 */
		private Map<TaxType, TaxLine> vatByTaxTypes = new HashMap<TaxType, TaxLine>();
		/**
		 * Derived amounts of the current row, recomputed on every next().
		 */
		private Money netPrice;
		private Money grossPrice;

		public MyDataSource() {
			// Columns are 0 product type id, 1 name, 2 summed quantity, 3 summed price, 4
			// currency, 5 metric, 6 tax type, 7-8 purchaser id and name, 9-10 product group id and
			// name, 11-12 org unit id and name, 13 day. When a grouping is off, empty string
			// literals take its columns so later indexes do not shift. Currency and tax type are
			// in GROUP BY, so one product type can yield several rows.
			Query salesPriceQuery = getSession().createQuery(
					new StringBuilder().append("SELECT pt.id, pt.name, SUM(ol.quantity.amount), ").append(showSalesPrices ? Order.Hql.grossTotalWithBothDiscounts("o", "ol") : "SUM(ol.quantity.amount * calculate_inventory_unit_value(pt.id, ig.id, o.createdTimestamp, ol.grossUnitPrice.currency))")
							.append(" \n").append(", ol.grossUnitPrice.currency, ptm, tt ")

							.append(byPurchaser ? ", party.id, party.name  " : ", '', ''")
							.append(byProductGroups ? ", ptg.id, ptg.name " : ", '', ''")
							.append(groupByOrgUnits ? ", ou.id, ou.name " : ", '', '' ")
							.append(byDays ? ", date_trunc('day', o.createdTimestamp) " : ", '' ")

							.append("FROM OrderLine ol \n").append("JOIN ol.order o \n").append("LEFT JOIN ol.inventory inv \n").append("LEFT JOIN inv.group ig \n").append(groupByOrgUnits ? "LEFT JOIN o.vendorParty ou " : "")
							.append("JOIN ol.productType pt \n").append("LEFT OUTER JOIN pt.productTypeGroup ptg ").append("JOIN pt.metric ptm \n")
							.append(byPurchaser ? "LEFT OUTER JOIN o.purchaserParty party \n" : "")
							.append("LEFT OUTER JOIN ol.taxOnLine.taxType tt \n")

							.append("WHERE o.salesOrderType = :documentType \n")
							.append("AND o.status <> 'CANCELLED' \n")
							.append(DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "o.createdTimestamp")).append("\n")
							.append(byPurchaser && selectedParty != null ? "AND party = :selectedParty \n" : "")
							.append(groupByOrgUnits ? "AND ou IN (:orgUnits) \n" : "").append("\n")

					  	.append("GROUP BY pt.id, pt.name, ol.grossUnitPrice.currency, ptm, tt").append(groupByOrgUnits ? ", ou.id, ou.name" : "")
							.append(byDays ? ", date_trunc('day', o.createdTimestamp)" : "")
							.append(byProductGroups ? ", ptg.id, ptg.name" : "")
							.append(byPurchaser ? ", party.id, party.name" : "").append("\n")
							.append("ORDER BY ").append(groupByOrgUnits ? "ou.name, " : "").append(byDays ? "date_trunc('day', o.createdTimestamp), " : "").append(byPurchaser ? " party.name, " : "").append(byProductGroups ? " ptg.name, " : "").append("pt.name")

							.toString());
			// Each optional parameter is bound under the same condition that adds its placeholder
			// to the HQL: selectedParty only with byPurchaser and a given party, orgUnits only
			// when grouping by org units.
			salesPriceQuery.setParameter("documentType", documentType);
			if (byPurchaser && selectedParty != null)
				salesPriceQuery.setParameter("selectedParty", selectedParty);
			DateTimeInterval.Hql.setQueryParameters(salesPriceQuery, dateIntervals);
			if (groupByOrgUnits)
				salesPriceQuery.setParameterList("orgUnits", organizationUnits);

			// Rows are then consumed one per next() call.
			iterator = salesPriceQuery.iterate();
		}

		@Override
		public boolean next()
				throws JRException
		{
			if (!iterator.hasNext())
				return false;
			// Reset so a row never shows amounts left over from the previous row.
			netPrice = null;
			grossPrice = null;
			row = (Object[]) iterator.next();
			Currency currency = (Currency) row[4];
			// Column 3 is the gross sales total in sales mode, otherwise a net inventory value
			// that may be null.
			if (showSalesPrices) {
				grossPrice = new Money((BigDecimal) row[3], currency);
			}
			else {
				BigDecimal netPriceAmount = (BigDecimal) row[3];
				if (netPriceAmount != null)
					netPrice = new Money(netPriceAmount, currency);
			}
			TaxType taxType = (TaxType) row[6];
			// Only the missing side is derived, and only when a tax type is known; without one the
			// row keeps a single amount. Net-to-gross runs only in inventory mode and rounds to 8
			// places; gross-to-net runs only in sales mode and rounds to 2.
			if (netPrice != null && grossPrice == null && taxType != null) {
				grossPrice = PriceUtils.convertToGross(netPrice, taxType.getMathValue(), false).round(showSalesPrices ? 2 : 8);
			}
			if (grossPrice != null && netPrice == null && taxType != null) {
				netPrice = PriceUtils.convertToNet(grossPrice, taxType).round(showSalesPrices ? 2 : 8);
			}

			// Rows left without a gross amount, in inventory mode with no tax type or no value,
			// stay out of the per-tax-type totals.
			if (grossPrice != null)
				addToSumByTaxType(grossPrice, taxType);

			return true;
		}

		private void addToSumByTaxType(Money grossPrice, TaxType taxType) {
			// Amounts in other currencies are exchanged first, so each TaxLine sums a single
			// currency.
			if (!grossPrice.getCurrency().equals(Money.getDefaultCurrency())) {
				grossPrice = CurrencyConverter.exchange(grossPrice, Money.getDefaultCurrency());
			}
			// The first amount for a tax type creates its TaxLine and later ones are added to it;
			// HashMap accepts the null key used for rows without a tax type.
			if (!vatByTaxTypes.containsKey(taxType)) {
				vatByTaxTypes.put(taxType, new TaxLine(taxType, grossPrice));
			}
			else {
				vatByTaxTypes.get(taxType).add(grossPrice);
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		public Object getFieldValue(JRField field)
				throws JRException
		{
			if ("vatByTaxTypeDataSource".equals(field.getName())) {
				// Totals are complete only after next() has consumed the final row, so the nested
				// source is returned only once the iterator is exhausted; on earlier rows, or with
				// the breakdown off, null is returned.
				if (specifyVATbyTaxType && !iterator.hasNext()) { //if at end of list -> now we have a sum vatByTaxTypes inside this class
					return new JRRewindableDataSource() {

						// Iterates the accumulated map directly, not a copy.
						private Iterator<Map.Entry<TaxType, TaxLine>> myiterator = vatByTaxTypes.entrySet().iterator();
						private Map.Entry<TaxType, TaxLine> subrow;

						@Override
						public boolean next()
								throws JRException
						{
							if (!myiterator.hasNext())
								return false;
							subrow = myiterator.next();
							return true;
						}

						@Override
						public Object getFieldValue(JRField jrField)
								throws JRException
						{
							TaxLine taxLine = subrow.getValue();
							// Rounds the stored gross total to 4 places in place on every field
							// read, before the net and tax totals below are read from it.
							taxLine.setGrossTotal(taxLine.getGrossTotal().round(4));
							if ("taxType".equals(jrField.getName())) {
								// A null tax type is the group of rows without VAT.
								return taxLine.getType() == null ? I18n.i18n("ConsumptionByDocumentsReport.NoVatTaxType", "Without VAT") : taxLine.getType().toLocalizedString();
							}
							else if ("basis".equals(jrField.getName())) {
								return taxLine.getNetTotal();
							}
							else if ("value".equals(jrField.getName())) {
								return taxLine.getTaxTotal();
							}
							return null;
						}

						@Override
						public void moveFirst()
								throws JRException
						{
							// Rewinding restarts over the same accumulated map, so the subreport
							// can read it again.
							myiterator = vatByTaxTypes.entrySet().iterator();
						}
					};
				}
				return null;
			}
			if ("productTypeName".equals(field.getName())) {
				return row[1];
			}
			else if ("quantity".equals(field.getName())) {
				// Pairs the summed amount with the product type's metric.
				return new Quantity((BigDecimal) row[2], (Metric) row[5]);
			}
			else if ("netPriceMoney".equals(field.getName())) {
				return netPrice;
			}
			else if ("grossPriceMoney".equals(field.getName())) {
				return grossPrice;
			}
			else if ("purchaser".equals(field.getName())) {
				// The purchaser comes from an outer join, so rows without one get a localized
				// label.
				return byPurchaser ? (row[8] == null ? I18n.i18n("ConsumptionByDocumentsReport.NoPurchaser", "* no purchaser specified") : row[8]) : null;
			}
			else if ("purchaserId".equals(field.getName())) {
				return byPurchaser ? row[7] : null;
			}
			else if ("productTypeId".equals(field.getName())) {
				return row[0];
			}
			else if ("productGroupId".equals(field.getName())) { //Column index 9 in Query
				return byProductGroups ? row[9] : null;
			}
			else if ("productGroup".equals(field.getName())) {
				return byProductGroups ? (row[10] == null ? I18n.i18n("ConsumptionByDocumentsReport.NoProductTypeGroup", "* no product type group") : row[10]) : null; //Column index 10 in Query
			}
			else if ("orgUnitId".equals(field.getName())) {
				return groupByOrgUnits ? row[11] : null;
			}
			else if ("orgUnitName".equals(field.getName())) {
				return groupByOrgUnits ? row[12] : null;
			}
			else if ("VAT".equals(field.getName())) {
				TaxType taxType = (TaxType) row[6];
				if (grossPrice != null && taxType != null) {
					BigDecimal taxPercentage = taxType.getPercentage();
					// Extracts VAT from the gross amount as gross × p / (100 + p); for example,
					// gross 122.00 at 22% gives 122.00 × 22 / 122 = 22.00. The scale is 2 in sales
					// mode and 8 otherwise, rounded half-up; in inventory mode the gross amount is
					// the derived one.
					return new Money(grossPrice.getAmount().multiply(taxPercentage).divide((new BigDecimal(100)).add(taxPercentage), showSalesPrices ? 2 : 8, BigDecimal.ROUND_HALF_UP), grossPrice.getCurrency());
				}
				return null;
			}
			else if ("day".equals(field.getName())) {
				// The day is the order timestamp truncated to the start of its day.
				return byDays ? row[13] : null;
			}
			return null;
		}
	}
}
