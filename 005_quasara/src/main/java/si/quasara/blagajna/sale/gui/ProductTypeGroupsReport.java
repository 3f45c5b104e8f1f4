/*
 * Supplies the data, parameters and compiled layout for a report that sums sold quantities and
 * gross totals per product type group and tax type, for one organization unit over a date
 * interval. The data source runs two HQL aggregates in order: first non-cancelled invoices,
 * filtered by document timestamp, then dispatched orders with no non-cancelled invoice, filtered
 * by creation timestamp. Dispatch rows merge into matching invoice rows by group name and tax
 * type, and the combined list is sorted before the report walks it. Tax base, tax amount and shown
 * gross total come from a TaxLine built on each row, with separate formulas when the default party
 * is in Croatia.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.report.NullTaxType;
import si.quasara.blagajna.sale.report.ZMasterData;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.ObjectUtils;

/**
 * Product type groups report.
 *
 */
public class ProductTypeGroupsReport extends AbstractReportData {

	private Party organizationUnit;
	private DateTimeInterval dateInterval;
	private ZMasterData zMasterData;
	/**
	 * Stands in for a null tax type; since it is one instance per report, rows without a tax type
	 * can match each other in findRow.
	 */
	private NullTaxType nulltaxType = new NullTaxType();
	
	public ProductTypeGroupsReport(ZMasterData zMasterData, Party organizationUnit, 
			DateTimeInterval dateInterval) {
		// Passes the compiled layout path, the translated window title and the interval to the
		// base report.
		super("/si/quasara/blagajna/sale/report/ZReportProductTypeGroupsSubReport.jasper", 
				I18n.i18n("ProductTypeGroupsReport.WindowTitle", "ProductType Groups Report"), 
				dateInterval);
		this.organizationUnit = organizationUnit;
		this.dateInterval = dateInterval;
		this.zMasterData = zMasterData;
	}
		
	@Override
	public JasperReport getReport() throws JRException {
		return super.getReport();
	}
	
	@Override
	public Map<String, Object> getParameters() {
		try {
			// The tax totals subreport is loaded and translated on every call. A load failure
			// surfaces as a RuntimeException that wraps the JRException.
			JasperReport taxTotalsReport = loadAndI18nReport("/si/quasara/blagajna/sale/report/ZReportTaxTotalsSubReport.jasper");
			// The labels below are added to the map returned by the Z report master data.
			Map<String, Object> parameters = zMasterData.getParameters();
			parameters.put("itemLabel", I18n.i18n("ProductTypeGroupsReport.ItemLabel", "items"));
			parameters.put("itemLabel", I18n.i18n("ProductTypeGroupsReport.ItemLabel", "items"));
			parameters.put("titleLabel", I18n.i18n("ProductTypeGroupsReport.Title", 
					"Product type groups report"));
			parameters.put("baseLabel", I18n.i18n("ZReportProductTypeGroupsSubReport.Base", 
					"Base:"));
			parameters.put("TaxTotalsSubReport", taxTotalsReport);
			// Lets the layout show tax columns only when the default party is VAT liable.
			parameters.put("showTaxes", isDefaultPartyVatLiable());
			return parameters;
		} catch (JRException e) {
			throw new RuntimeException(e);
		}
	}

	private boolean isDefaultPartyVatLiable() {
		return Party.defaultParty().isVatLiable();
	}

	@Override
	public JRDataSource getDataSource() {
		// Each call builds a new data source, whose constructor runs both queries at once.
		return new MyDataSource();
	}
	
	private class MyDataSource implements JRDataSource {

		private Iterator<MyRow> iterator;
		/**
		 * Current row, set by next; getFieldValue reads it, so it is valid only after next has
		 * returned true.
		 */
		private MyRow row;
		
		/**
		 * Invoice rows must exist before dispatch rows are read, so that those can merge into
		 * them, and sorting must come last so that it covers both.
		 */
		public MyDataSource() {
			List<MyRow> groups = new ArrayList<MyRow>();

			// Read invoices
			readInvoices(groups);
			
			// Read dispatch documents for non-invoiced orders
			readDispatchDocuments(groups);

			// Sort groups
			sortGroups(groups);

			iterator = groups.iterator();
		}

		private void sortGroups(List<MyRow> groups) {
			// Orders by group name, then by the tax type's percentage, with null taken as zero:
			// ("Drinks", null) comes before ("Drinks", 9.5), which comes before ("Food", 5).
			Collections.sort(groups, new Comparator<MyRow>() {
				
				@Override public int compare(MyRow o1, MyRow o2) {
					if (o1.getGroupName().equals(o2.getGroupName()))
						return ObjectUtils.coalesce(o1.getPercentage(), BigDecimal.ZERO)
							.compareTo(ObjectUtils.coalesce(o2.getPercentage(), BigDecimal.ZERO));
					else
						return o1.getGroupName().compareTo(o2.getGroupName());
				}
			});
		}

		@SuppressWarnings("unchecked")
		private void readDispatchDocuments(List<MyRow> groups) {
			// Covers orders that are not cancelled, belong to the unit, were created in the
			// interval and have a non-cancelled dispatch document but no non-cancelled invoice.
			// Their lines are therefore not counted again beside the invoice rows.
			Query dispatchDocumentsQuery = getSession().createQuery(
					"SELECT ptg.name, ol.taxOnLine.percentage, tt, SUM(ol.quantity.amount), SUM(" + 
						OrderLine.Hql.grossTotalWithBothDiscounts("o", "ol") + ") " +
					"FROM Order o " +
					"JOIN o.orderLines ol " +
					"JOIN ol.taxOnLine.taxType tt " +
					"JOIN ol.productType pt " +
					"LEFT JOIN pt.productTypeGroup ptg " +
					"WHERE EXISTS (SELECT 1 FROM DispatchDocument dd JOIN dd.dispatchEvent de WHERE dd.cancelled = false AND de.order = o)  " + 
					"AND NOT EXISTS (SELECT 1 FROM Invoice i WHERE i.cancelled = false AND i.order = o)  " + 
					"AND o.status != 'CANCELLED' " +
					"AND o.vendorParty =:organizationUnit " +
					DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, 
							"o.createdTimestamp") + " " +
					"GROUP BY ptg.name, ol.taxOnLine.percentage, tt " );

			dispatchDocumentsQuery.setEntity("organizationUnit", organizationUnit);
			DateTimeInterval.Hql.setQueryParameters(dispatchDocumentsQuery, dateInterval);

			Iterator dispatchDocumentIterator = dispatchDocumentsQuery.iterate();
			while (dispatchDocumentIterator.hasNext()) {
				Object[] row = (Object[]) dispatchDocumentIterator.next();
				// Lines of product types without a group all share the translated "No group" name.
				String groupName = row[0] == null ? I18n.i18n("ProductTypeGroupsReport.NoProductTypeGroup", 
						"No group") : (String) row[0];
				BigDecimal taxPercentage = (BigDecimal) row[1];
				TaxType taxType = (TaxType) row[2];
				if (taxType == null)
					taxType = nulltaxType;
				BigDecimal amount = (BigDecimal) row[3];
				// Column 4 is the summed gross with both discounts, wrapped in Money.
				Money grossTotal = new Money((BigDecimal) row[4]);
				generateRow(groups, groupName, taxType, amount, grossTotal);
			}
		}
		
		/**
		 * Adds quantity and gross to an existing row with the same group and tax type, or appends
		 * a new row.
		 */
		private void generateRow(List<MyRow> groups, String groupName, TaxType taxType, 
				BigDecimal amount, Money grossTotal) {
			MyRow myRow = findRow(groups, groupName, taxType);
			if (myRow == null) { // Row not found so create and add
				groups.add(new MyRow(groupName, amount, grossTotal, taxType));
			} else // Found so add to it
				myRow.add(amount, grossTotal);
		}

		/**
		 * Linear search that matches on equal group name and TaxType.equals. Null tax types are
		 * already replaced, so the comparison never runs on null.
		 */
		private MyRow findRow(List<MyRow> groups, String groupName, TaxType taxType) {
			for (MyRow myRow: groups) {
				boolean groupNameEquals = myRow.getGroupName().equals(groupName);
				boolean taxTypeEquals = myRow.getTaxType().equals(taxType);
				if (groupNameEquals && taxTypeEquals)
					return myRow;
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		private void readInvoices(List<MyRow> groups) {
			// Selects non-cancelled invoices of the unit whose document timestamp lies in the
			// interval, grouped by group name, tax percentage and tax type.
			Query invoicesQuery = getSession().createQuery(
					"SELECT ptg.name, ol.taxOnLine.percentage, tt, SUM(ol.quantity.amount), SUM(" + 
						OrderLine.Hql.grossTotalWithBothDiscounts("o", "ol") + ") " +
					"FROM Invoice i " +
					"JOIN i.orderLines ol " +
					"JOIN ol.taxOnLine.taxType tt " +
					"JOIN ol.order o " +
					"JOIN ol.productType pt " +
					"LEFT JOIN pt.productTypeGroup ptg " +
					"WHERE i.cancelled = false " +
					"AND o.vendorParty = :organizationUnit " +
					DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, 
							"i.documentTimestamp") + " " +
					"GROUP BY ptg.name, ol.taxOnLine.percentage, tt " + 
					"ORDER BY ptg.name" );

			invoicesQuery.setEntity("organizationUnit", organizationUnit);
			DateTimeInterval.Hql.setQueryParameters(invoicesQuery, dateInterval);

			Iterator invoiceIterator = invoicesQuery.iterate();
			while (invoiceIterator.hasNext()) {
				Object[] row = (Object[]) invoiceIterator.next();
				String groupName = row[0] == null ? I18n.i18n("ProductTypeGroupsReport.NoProductTypeGroup", 
						"No group") : (String) row[0];
				BigDecimal taxPercentage = (BigDecimal) row[1];
				TaxType taxType = (TaxType) row[2];
				if (taxType == null)
					taxType = nulltaxType;
				BigDecimal amount = (BigDecimal) row[3];
				Money grossTotal = new Money((BigDecimal) row[4]);
				// Invoice rows are appended without merging, since the query has already grouped
				// them.
				groups.add(new MyRow(groupName, amount, grossTotal, taxType));
			}
		}
		
		@Override
		public boolean next() throws JRException {
			// Returning false ends the report's detail band.
			if (!iterator.hasNext())
				return false;
			row = iterator.next();
			return true;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			// Maps layout field names to row values. The amount is formatted through I18n and the
			// tax base is rounded, while taxTotalsDataSource yields a nested data source for the
			// subreport. Unknown fields give null.
			if ("productTypeGroupName".equals(field.getName()))
				return row.getGroupName();
			else if ("amount".equals(field.getName()))
				return I18n.i18n(row.getAmount());
			else if ("taxName".equals(field.getName()))
				return row.getTaxName();
			else if ("grossTotal".equals(field.getName()))
				return row.getGrossTotal();
			else if ("taxBase".equals(field.getName()))
				return row.getTaxBase().round();
			else if ("taxTotalsDataSource".equals(field.getName()))
				return getTaxTotalsSubReportData(row.getTaxLine());
			else
				return null;
		}

		private Object getTaxTotalsSubReportData(TaxLine taxLine) {
			// Feeds the tax totals subreport with one record per tax amount of the row's TaxLine.
			List<TaxLine.TaxAmount> totals = taxLine.getTaxTotals();
			return new IteratorDataSource<TaxLine.TaxAmount>(totals) {

				@Override
				public Object getFieldValue(JRField jrField) throws JRException {
					TaxLine.TaxAmount taxAmountLine = getCurrentElement();

					// The label is the tax type's own name in Croatia and a generic VAT label
					// elsewhere.
					if ("taxTypeName".equals(jrField.getName()))
						return Party.isDefaultPartyInCroatia() ? taxAmountLine.getTaxTypeName() :
								I18n.i18n("ZReportData.TaxAmountLabel", "Vat amount:");
					else if ("taxTotal".equals(jrField.getName()))
						return I18n.i18n(taxAmountLine.getAmount().round());
					else return null;
				}
			};
		}
	}
	
	/**
	 * Accumulates quantity and gross total for one group and tax type. Tax figures are recomputed
	 * from a fresh TaxLine on each call rather than stored.
	 */
	private class MyRow {
		private String groupName;
		private BigDecimal amount;
		private Money grossTotal;
		private TaxType taxType;
		
		private MyRow(String groupName, BigDecimal amount, Money grossTotal, 
				TaxType taxType) {
			super();
			this.groupName = groupName;
			this.amount = amount;
			this.grossTotal = grossTotal;
			this.taxType = taxType;
		}

		public String getGroupName() {
			return groupName;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public Money getGrossTotal() {
			// In Croatia the stored gross is shown as is. Elsewhere it is rebuilt as the TaxLine's
			// net total plus its tax total.
			return Party.isDefaultPartyInCroatia() ? grossTotal : 
				getTaxBase().add(getTaxAmount());
		}
		
		public String getTaxName() {
			return taxType.getName();
		}
		
		public BigDecimal getPercentage() {
			return taxType.getPercentage();
		}

		public Money getTaxBase() {
			// In Croatia the base is the stored gross minus the TaxLine's tax total; elsewhere it
			// is the TaxLine's net total.
			return Party.isDefaultPartyInCroatia() ? grossTotal.subtract(getTaxAmount()) : 
				getTaxLine().getNetTotal();
		}

		public Money getTaxAmount() {
			return getTaxLine().getTaxTotal();
		}

		public void add(BigDecimal amount, Money grossTotal) {
			this.amount = this.amount.add(amount);
			this.grossTotal = this.grossTotal.add(grossTotal);
		}

		public TaxType getTaxType() {
			return taxType;
		}
		
		public TaxLine getTaxLine() {
			// A new TaxLine is built from the current gross on every call, so it reflects any
			// amounts added by add.
			return new TaxLine(taxType, grossTotal);
		}
		
	}

	/**
	 * Loads a compiled report from the classpath and translates it through I18n.i18n before
	 * returning it; getParameters uses it for the tax totals subreport.
	 */
	static JasperReport loadAndI18nReport(String reportPath) throws JRException {
		JasperReport jasperReport = (JasperReport) JRLoader.loadObject(ProductTypeGroupsReport.class.getResourceAsStream(reportPath));
		I18n.i18n(jasperReport);
		return jasperReport;
	}
}
