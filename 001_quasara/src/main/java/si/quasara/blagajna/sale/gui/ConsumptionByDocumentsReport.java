/*
 * Supplies a Jasper report that sums order-line quantities and values per product type for one
 * document type over one or more date intervals. The rows can also be split by purchaser, product
 * group, organization unit and day. getParameters loads two subreports and passes on the display
 * flags. getDataSource returns a MyDataSource, which builds and runs a single HQL query in its
 * constructor. Its next() derives net and gross money for each row and adds the gross to
 * per-tax-type totals. getFieldValue maps report fields onto the current row and hands out the
 * tax-type subreport only once the last row has been read.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;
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

    /**
     * A private copy of the intervals passed to the constructor; they are used both in the query
     * condition and in the report header.
     */
    private List<DateTimeInterval> dateIntervals;
	private boolean byPurchaser;
	private boolean byProductType;
	private boolean byProductGroups;
	private boolean showSalesPrices;
	private DocumentType documentType;
	private Set<Party> organizationUnits;
	/**
	 * Derived from organizationUnits: an empty set means no vendor join, no unit filter and no
	 * unit grouping.
	 */
	private boolean groupByOrgUnits;
	private Party selectedParty;
	private boolean specifyVATbyTaxType;
    private boolean byDays;
	
	/**
	 * Fixed at construction from the default party; it is true only when isRednaDejavnostDZ() is
	 * false.
	 */
	private final boolean showPricesLabel;

    public ConsumptionByDocumentsReport(DateTimeInterval dateInterval, Set<Party> organizationUnits, boolean byConsumer,
            boolean byProductType, boolean showSalePrices, DocumentType documentType, boolean byProductGroups,
            Party selectedParty, boolean specifyVATbyTaxType, boolean byDays) {
        // Wraps the single interval in a one-element set and delegates to the collection
        // constructor.
        this(Collections.singleton(dateInterval), organizationUnits, byConsumer, byProductType, showSalePrices,
                documentType, byProductGroups, selectedParty, specifyVATbyTaxType, byDays);
    }

    public ConsumptionByDocumentsReport(Collection<DateTimeInterval> dateIntervals, Set<Party> organizationUnits, boolean byConsumer,
                                        boolean byProductType, boolean showSalePrices, DocumentType documentType, boolean byProductGroups,
                                        Party selectedParty, boolean specifyVATbyTaxType, boolean byDays) {

		super("/si/quasara/blagajna/sale/report/ConsumptionByDocumentsReport.jasper",
                I18n.i18n("ConsumptionByDocumentsReport.Title", "Consumption by documents report"));
		this.organizationUnits = organizationUnits;
		this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
		byPurchaser = byConsumer;
		this.byProductType = byProductType;
		showSalesPrices = showSalePrices;
		this.documentType = documentType;
		this.byProductGroups = byProductGroups;
		groupByOrgUnits = !organizationUnits.isEmpty();
		this.selectedParty = selectedParty;
		this.specifyVATbyTaxType = specifyVATbyTaxType;
		this.byDays = byDays;

		// Read once here, so a later change to the default party does not affect this report
		// object.
		showPricesLabel = !Party.defaultParty().isRednaDejavnostDZ();
	}

	@Override
	public Map<String, Object> getParameters() {
		
		Map<String, Object> parameters = new HashMap<String, Object>();

		// Both subreports are loaded from the classpath and translated before being passed as
		// parameters. A JRException is rethrown unchecked, because getParameters declares no
		// checked exceptions.
		try {
			JasperReport subReport = (JasperReport)JRLoader.loadObject(
					this.getClass().getResourceAsStream(
							"/si/quasara/blagajna/sale/report/ConsumptionByDocumentsBasicComponentsSubReport.jasper"));
			I18n.i18n(subReport);
			parameters.put("basicComponentsSubReport", subReport);
			
			JasperReport subTaxesReport = (JasperReport)JRLoader.loadObject(
					this.getClass().getResourceAsStream(
							"/si/quasara/blagajna/sale/report/ConsumptionByDocumentsVATbyTaxTypeSubReport.jasper"));
            I18n.i18n(subTaxesReport);
			parameters.put("VATbyTaxTypesSubReport", subTaxesReport);
		}
		catch(JRException e){ throw new RuntimeException(e); }

        // documentType must be non-null, or this call fails.
        boolean isInternalConsumption = documentType.equals(DocumentType.INTERNAL_CONSUMPTION);

        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedDateString"));
		parameters.put("byDays", byDays);
		parameters.put("byPurchaser", byPurchaser);
		parameters.put("byProductType", byProductType);
		parameters.put("byProductGroups", byProductGroups);
		parameters.put("showSalesPrices", showSalesPrices);
		parameters.put("showPricesLabel", showPricesLabel);
        parameters.put("isInternalConsumptionReport", isInternalConsumption);
		// For internal consumption under a default party with isRednaDejavnostDZ(), the fixed
		// label "PORABA" replaces the localized document type name.
		parameters.put("documentType", isInternalConsumption && Party.defaultParty().isRednaDejavnostDZ() ? "PORABA" : documentType.toLocalizedString());
		parameters.put("specifyVATbyTaxType", specifyVATbyTaxType);
		parameters.put("groupByOrgUnit", groupByOrgUnits);
		// Null when the report is not grouped by unit, so the unit list is passed only when units
		// were given.
		parameters.put("allOrgUnits", groupByOrgUnits ? StringUtils.build(organizationUnits, "\n", "\n", "name") : null);

		return parameters;
	}

	@Override
	public JRDataSource getDataSource(){
		return new MyDataSource();
	}

	/**
	 * Streams one grouped query row per next() call. It also collects gross totals per tax type
	 * across the rows already read, for the subreport served on the last row.
	 */
	private class MyDataSource implements JRDataSource{

		private Iterator iterator;
		
		private Object[] row;
		private Map<ProductTypeStatisticsRowKey, Object[]> compactedPurchasePriceRows = new HashMap<ProductTypeStatisticsRowKey, Object[]>();
		/**
		 * The key is the row's tax type and may be null, which HashMap allows; lines without a tax
		 * type are collected under that key.
		 */
		private Map<TaxType, TaxLine> vatByTaxTypes = new HashMap<TaxType, TaxLine>();
		/**
		 * Net and gross money for the current row only; next() resets both before each row.
		 */
		private Money netPrice;
		private Money grossPrice;

		public MyDataSource(){
			// Disabled options still emit '' placeholders, so the column indexes stay fixed: 0/1
			// product id and name, 2 quantity, 3 value, 4 currency, 5 metric, 6 tax type, 7/8
			// purchaser, 9/10 group, 11/12 unit, 13 day. Column 3 is the sales gross total when
			// showSalesPrices is set; otherwise it is quantity times the database function
			// calculate_inventory_unit_value at the order time. Cancelled orders are excluded.
			// Because the query also groups by currency and tax type, one product can yield
			// several rows. ORDER BY follows the report's grouping: unit, day, purchaser, group,
			// then product name.
			String q = "SELECT pt.id, pt.name, SUM(ol.quantity.amount), "
					+ (showSalesPrices ? Order.Hql.grossTotalWithBothDiscounts("o", "ol")
							: "SUM(ol.quantity.amount * "
									+ "calculate_inventory_unit_value(pt.id, ig.id, o.createdTimestamp, ol.grossUnitPrice.currency))")
					+ " \n, ol.grossUnitPrice.currency, ptm, tt "
					+ (byPurchaser ? ", party.id, party.name  " : ", '', ''")
					+ (byProductGroups ? ", ptg.id, ptg.name " : ", '', ''")
		    		+ (groupByOrgUnits ? ", ou.id, ou.name " : ", '', '' ")
                    + (byDays ? ", date_trunc('day', o.createdTimestamp) " : ", '' ")
                    + "FROM OrderLine ol "
		    		+ "\nJOIN ol.order o "
		    		+ "\nLEFT JOIN ol.inventory inv "
		    		+ "\nLEFT JOIN inv.group ig \n"
		    		+ (groupByOrgUnits ? "LEFT JOIN o.vendorParty ou " : "")
		    		+ "JOIN ol.productType pt "
		    		+ "\nLEFT OUTER JOIN pt.productTypeGroup ptg "
                    + "JOIN pt.metric ptm \n"
		    		+ (byPurchaser ? "LEFT OUTER JOIN o.purchaserParty party \n" : "")
		    		+ "LEFT OUTER JOIN ol.taxOnLine.taxType tt "
		    		+ "\nWHERE o.salesOrderType = :documentType "
		    		+ "\nAND o.status <> 'CANCELLED' "
		    		+ "\n" + DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "o.createdTimestamp") + "\n"
		    		+ (byPurchaser && selectedParty != null ? "AND party = :selectedParty " + "\n": "")
		    		+ (groupByOrgUnits ? "AND ou IN (:orgUnits) " + "\n" : "")
		    		+ "\nGROUP BY pt.id, pt.name, ol.grossUnitPrice.currency, ptm, tt"
		    		+ (groupByOrgUnits ? ", ou.id, ou.name" : "")
                    + (byDays ? ", date_trunc('day', o.createdTimestamp)" : "")
                    + (byProductGroups ? ", ptg.id, ptg.name" : "")
		    		+ (byPurchaser ? ", party.id, party.name" : "")
		    		+ "\nORDER BY "
                    + (groupByOrgUnits ? "ou.name, " : "")
                    + (byDays ? "date_trunc('day', o.createdTimestamp), " : "")
                    + (byPurchaser ? " party.name, " : "")
                    + (byProductGroups ? " ptg.name, " : "")
		    		+ "pt.name";

			Query salesPriceQuery = getSession().createQuery(q);

			// Named parameters are bound only when the matching clause was added to the query
			// string; Hibernate rejects a parameter name the query does not contain.
			salesPriceQuery.setParameter("documentType", documentType);
			if(byPurchaser && selectedParty != null) {
				salesPriceQuery.setParameter("selectedParty", selectedParty);
			}

			DateTimeInterval.Hql.setQueryParameters(salesPriceQuery, dateIntervals);
			if(groupByOrgUnits) {
				salesPriceQuery.setParameterList("orgUnits", organizationUnits);
			}

			// The query runs here, in the constructor, so each getDataSource call queries the
			// database again.
			iterator = salesPriceQuery.iterate();
		}


		@Override
		public boolean next() throws JRException{
            if (!iterator.hasNext()) {
				return false;
			}

			// reset
			netPrice = null;
            grossPrice = null;

			row = (Object[]) iterator.next();
			Currency currency = (Currency) row[4];

            // With sales prices, column 3 is a gross amount; otherwise it is an inventory value,
            // which is treated as net.
            if (showSalesPrices) {
                grossPrice = new Money((BigDecimal) row[3], currency);
            }
			else {
				BigDecimal netPriceAmount = (BigDecimal) row[3];
				if (netPriceAmount != null) {
					netPrice = new Money(netPriceAmount, currency);
				}
			}

            TaxType taxType = (TaxType)row[6];

			// The missing side is derived from the tax type, rounded to 2 decimals for sales
			// prices and 8 for inventory values. Without a tax type nothing is derived: in
			// inventory mode such a row has no gross, so it is left out of the tax-type totals.
			if(netPrice != null && grossPrice == null && taxType != null) {
				// calculate the gross price using the net price
				grossPrice = PriceUtils.convertToGross(netPrice, taxType.getMathValue(), false).round(showSalesPrices ? 2 : 8);
			}

			if(grossPrice != null && netPrice == null && taxType != null) {
				// calculate the net price using the gross price
				netPrice = PriceUtils.convertToNet(grossPrice, taxType).round(showSalesPrices ? 2 : 8);
			}
			
			if(grossPrice != null) {
				addToSumByTaxType(grossPrice, taxType);
			}
			
			return true;
		}


		/**
		 * Converts to the default currency first, so every total in vatByTaxTypes uses one
		 * currency. The first amount for a tax type creates its TaxLine, and later amounts are
		 * added to it.
		 */
		private void addToSumByTaxType(Money grossPrice, TaxType taxType) {
			if(!grossPrice.getCurrency().equals(Money.getDefaultCurrency())) {
				grossPrice = CurrencyConverter.exchange(grossPrice, Money.getDefaultCurrency());
			}
			if(!vatByTaxTypes.containsKey(taxType)) {
				vatByTaxTypes.put(taxType, new TaxLine(taxType, grossPrice));
			}
			else {
				vatByTaxTypes.get(taxType).add(grossPrice);
			}
		}


		@Override
		public Object getFieldValue(JRField field) throws JRException{
			if ("vatByTaxTypeDataSource".equals(field.getName())) {
				// The subreport is returned only when specifyVATbyTaxType is set and no rows
				// remain, so the totals already include every row; on all earlier rows the field
				// is null.
				return specifyVATbyTaxType && !iterator.hasNext() ? new JRRewindableDataSource() {
					
					private Iterator<Map.Entry<TaxType, TaxLine>> myiterator = vatByTaxTypes.entrySet().iterator();
					private Map.Entry<TaxType, TaxLine> subrow;

					@Override
					public void moveFirst() throws JRException {
						// Starting a new entry iterator lets Jasper read the tax totals more than
						// once.
						myiterator = vatByTaxTypes.entrySet().iterator();
					}

					@Override
					public boolean next() throws JRException {
						if (!myiterator.hasNext()) {
							return false;
						}
						subrow = myiterator.next();
						return true;
					}

					@Override
					public Object getFieldValue(JRField jrField) throws JRException {
						TaxLine taxLine = subrow.getValue();
						// The gross total is rounded to 4 decimals on every field read, before the
						// basis and tax value are taken from the TaxLine.
						taxLine.setGrossTotal(taxLine.getGrossTotal().round(4));
						if("taxType".equals(jrField.getName())) {
							return taxLine.getType() == null ? I18n.i18n("ConsumptionByDocumentsReport.NoVatTaxType", "Without VAT") :
                                    taxLine.getType().toLocalizedString();
						}
						if("basis".equals(jrField.getName())) {
							return taxLine.getNetTotal();
						}
						if("value".equals(jrField.getName())) {
							return taxLine.getTaxTotal();
						}
						return null;
					}
				} : null;
			}
			
			if("productTypeName".equals(field.getName())) {
				return row[1];
			}
			if("quantity".equals(field.getName())) {
				// Pairs the summed quantity with the product type's metric from column 5.
				return new Quantity((BigDecimal) row[2], (Metric)row[5]);
			}
			if("netPriceMoney".equals(field.getName())) {
				return netPrice;
			}
			if("grossPriceMoney".equals(field.getName())) {
				return grossPrice;
			}
			if("purchaser".equals(field.getName())) {
				// A null purchaser name, left by the outer join, is replaced by a translated
				// placeholder.
				return byPurchaser ? (row[8] == null ?
						I18n.i18n("ConsumptionByDocumentsReport.NoPurchaser",
                                "* no purchaser specified") : row[8]) : null;
			}
			if("purchaserId".equals(field.getName())) {
				return byPurchaser ? row[7] : null;
			}
			if("productTypeId".equals(field.getName())) {
				return row[0];
			}
			if("productGroupId".equals(field.getName())) {
				return byProductGroups ? row[9] : null;
			}
			if("productGroup".equals(field.getName())) {
				// A product without a group gets a translated placeholder instead of a null name.
				return byProductGroups ? (row[10] == null ? I18n.i18n("ConsumptionByDocumentsReport.NoProductTypeGroup",
                        "* no product type group") : row[10]) : null;
			}
			if("orgUnitId".equals(field.getName())) {
				return groupByOrgUnits ? row[11] : null;
			}
			if("orgUnitName".equals(field.getName())) {
				return groupByOrgUnits ? row[12] : null;
			}
            // Derives the tax contained in the gross price as gross × p / (100 + p), using half-up
            // rounding at 2 or 8 decimals. Example: gross 122.00 with p = 22 gives 122 × 22 / 122
            // = 22.00.
            if("VAT".equals(field.getName())) {
                TaxType taxType = (TaxType)row[6];
				if(grossPrice != null && taxType != null) {
                    BigDecimal taxPercentage = taxType.getPercentage();
					return new Money(grossPrice.getAmount()
							.multiply(taxPercentage)
							.divide(new BigDecimal(100).add(taxPercentage),
									showSalesPrices ? 2 : 8, RoundingMode.HALF_UP), grossPrice.getCurrency());
				}
                return null;
			}
            if("day".equals(field.getName())) {
                // Column 13 holds the order timestamp truncated to the day by date_trunc, which is
                // present only when byDays was set.
                return byDays ? row[13] : null;
            }
			
			// Fields that are not recognised get null.
			return null;
		}
	}
}
