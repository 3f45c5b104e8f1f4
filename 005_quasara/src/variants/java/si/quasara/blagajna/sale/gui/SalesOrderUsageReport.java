/*
 * Builds printable data for a report over sales orders of one type (titled for representation,
 * internal consumption or write-off) inside a date interval for one organization unit, excluding
 * cancelled orders and optionally limited to one user's orders. The constructor runs a query
 * grouped by tax type at once to build the taxes sub-report data source and its total, loads the
 * compiled tax sub-report, and sets the title and labels. getParameters adds dates, currency and
 * print time each time it is called. getDataSource runs a second query grouped by sales agent and
 * tax percentage, and every row of it hands the same tax data source and representation parameters
 * to the template. printReport takes a draft path or the generic print path depending on the
 * printer.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractPrintableReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.report.SalesOrderUsageReportPrint;
import si.quasara.blagajna.sale.report.ZReport;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PrintUtils;

public class SalesOrderUsageReport extends AbstractPrintableReportData {
	private DateTimeInterval dateInterval;
	private SalesOrderType salesOrderType;
	/**
	 * Built once in the constructor and returned for every row's RepresentationTaxesDataSource
	 * field, so all rows receive the same instance.
	 */
	public JRDataSource taxesDataSource;
	/**
	 * Parameters handed to the taxes sub-report; reportTotalAmount is written into it by
	 * generateTaxesDataSource.
	 */
	private HashMap<String, Object> representationParameters = new HashMap<String, Object>();
	private HashMap<String, Object> parameters = new HashMap<String, Object>();
	private User user;
	private Party organizationUnit;
	
	
	public SalesOrderUsageReport(DateTimeInterval dateInterval, SalesOrderType salesOrderType, Party organizationUnit )
	{
		// A null user leaves both queries without the sales-agent filter, so orders of every agent
		// are included.
		this(dateInterval, salesOrderType, organizationUnit, null);
	}
	
	public SalesOrderUsageReport(DateTimeInterval dateInterval, SalesOrderType salesOrderType, Party organiziationUnit, User user)
	{
		super("/si/quasara/blagajna/sale/report/ZReportRepresentationReport.jasper");
		this.dateInterval = dateInterval;
		this.salesOrderType = salesOrderType;
		this.organizationUnit = organiziationUnit;
		this.user = user;
		// Must run after the four fields above are set, because both query filters read them; it
		// also writes into representationParameters, which is already initialised at its
		// declaration.
		this.taxesDataSource = generateTaxesDataSource();
		
		JasperReport representationTaxesReport = null;
		try {
			// A load failure is rethrown unchecked, so constructing the report fails outright
			// instead of printing without the sub-report.
			representationTaxesReport =(JasperReport) JRLoader.loadObject(ZReport.class.getResourceAsStream("/si/quasara/blagajna/sale/report/ZReportTaxSubReport.jasper"));
		} catch (JRException e) {
			throw new RuntimeException(e);
		}
		
		parameters.put("RepresentationTaxesSubReport", representationTaxesReport);
		// Hard-coded to true whatever the organization unit's settings are.
		representationParameters.put("isOrganizationUnitVatLiable", true);		
		
		// For any other order type the title stays empty and reportLabel becomes just ":".
		String title = "";
		if (salesOrderType == SalesOrderType.REPRESENTATION){
			title = I18n.i18n("DraftRepresentationReport.RepresentationTitle", "Representation");	
		}
		if (salesOrderType == SalesOrderType.INTERNAL_CONSUMPTION){
			title = I18n.i18n("DraftRepresentationReport.InternalConsumptionTitle", "Internal consumption");
		}
		if (salesOrderType == SalesOrderType.WRITE_OFF){
			title = I18n.i18n("SalesOrderUsageReport.WriteOfftitle", "Write off");
		}
		parameters.put("title", title);
		
		representationParameters.put("netAmountLabel", I18n.i18n("ZReportData.NetAmountLabel2", "Base"));
		representationParameters.put("taxAmountLabel", I18n.i18n("ZReportData.TaxAmountLabel2", "Vat amount"));
		representationParameters.put("grossAmountLabel", I18n.i18n("ZReportData.GrossAmountLabel2", "Total"));
		representationParameters.put("printFullZReport", true);
		representationParameters.put("reportLabel", title + ":");
	}

	
	@Override
	public Map<String, Object> getParameters() {
		// Refreshed on every call, so printDate is the time of the call, not of construction.
		parameters.put("fromDate", I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATE));
		parameters.put("toDate", I18n.i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATE));
		parameters.put("defaultCurrency", OrganizationUnitSettings.getInstance().getCurrency().getCode());
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		return parameters;
	}

	
	@Override
	public JRDataSource getDataSource() {
		// Each call builds a new data source and so runs the query again.
		return new MyDataSource(dateInterval, salesOrderType);
	}
	
	
	private class MyDataSource extends IteratorDataSource<Object[]> {
		
		/**
		 * Maps report field names to column positions in the query result: 0 agent name, 1 tax
		 * percentage, 2 gross total, 3 tax total.
		 */
		private Map<String, Integer> FIELD_NAME_TO_COL_INDEX_MAP = new HashMap<String, Integer>();
		
		public MyDataSource(DateTimeInterval dateInterval, SalesOrderType salesOrderType)
		{
			FIELD_NAME_TO_COL_INDEX_MAP.put("userName", 0);
			FIELD_NAME_TO_COL_INDEX_MAP.put("taxPercentage", 1);
			FIELD_NAME_TO_COL_INDEX_MAP.put("amountWithTax", 2);
			FIELD_NAME_TO_COL_INDEX_MAP.put("taxAmount", 3);
			

			// Grouping by agent name and tax percentage gives one result row per agent and rate,
			// holding that agent's summed lines at that rate.
			Query query =
					SalesOrderUsageReport.this.getSession().createQuery(
				"SELECT o.salesAgentParty.name, ol.taxOnLine.percentage, "
				+ Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", "
				+ Order.Hql.taxTotal("o", "ol")
				+ "FROM SalesOrder o "
				+ "JOIN o.orderLines ol "
				+ "WHERE o.createdTimestamp BETWEEN :fromDate AND :toDate "
				+ "AND o.salesOrderType = :type "
				+ "AND o.status != :cancelledStatus "
				+ "AND o.vendorParty = :vendorParty "
				+ (user == null ? "" : "AND o.salesAgentParty = :userParty ")
				+ "GROUP BY o.salesAgentParty.name, ol.taxOnLine.percentage "
				+ "ORDER BY o.salesAgentParty.name"
			);

			// The userParty clause is added only when user is set, and its parameter is bound only
			// in that same case below; the two checks must stay in step, or the query gets a
			// parameter it does not declare or lacks one it does.
			query.setTimestamp("fromDate", dateInterval.getFromDate());
			query.setTimestamp("toDate", dateInterval.getToDate());
			
			query.setParameter("type", salesOrderType);
			query.setParameter("cancelledStatus", OrderStatus.CANCELLED);
			query.setParameter("vendorParty", organizationUnit);
			if (user != null)
			{
				query.setParameter("userParty", user.getParty());
			}
			// Results are read one row at a time as the report advances through the iterator.
			setIterator(query.iterate());
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {

			Integer index = FIELD_NAME_TO_COL_INDEX_MAP.get(field.getName());
			// Both amounts are rounded before use, and base is derived from the rounded values,
			// e.g. rounded gross 12.20 and tax 2.20 give base 10.00.
			Money amountWithTax = new Money((BigDecimal) getCurrentElement()[2]).round();
			Money taxAmount = new Money((BigDecimal) getCurrentElement()[3]).round();
			if ("base".equals(field.getName()))
			{
				return amountWithTax.subtract(taxAmount);
			}
			else if ("amountWithTax".equals(field.getName()))
			{
				return amountWithTax;
			}
			else if ("taxAmount".equals(field.getName()))
			{
				return taxAmount;
			}
			else if ("RepresentationTaxesDataSource".equals(field.getName()))
			{
				return taxesDataSource;
			}
			else if ("RepresentationTaxesParameters".equals(field.getName()))
			{
				return representationParameters;
			}
			// Only userName and taxPercentage reach this index lookup, since the other mapped
			// names are handled above; a name not in the map yields null.
			return index == null ? null : getCurrentElement()[index.intValue()];
		}
	}

	
	/**
	 * Uses its own session, closed in finally, so the returned data source holds only the TaxLine
	 * list built while that session was open.
	 */
	private JRDataSource generateTaxesDataSource(){
		Session session = HibernateUtils.createSession();
		
		try{
			// Tax types are loaded once into an id map so each result row finds its TaxType
			// without another query; an id missing from the map gives a TaxLine with a null tax
			// type.
			Map<Long, TaxType> taxTypes = new HashMap<Long, TaxType>();
			for(TaxType taxType : TaxTypeDAO.getInstance(session).findAll())
			{
				taxTypes.put(taxType.getId(), taxType);
			}
			// One result row per tax type, ordered by rate; only the tax type id and gross total
			// columns are read below.
			Query taxesQuery =
					session.createQuery(
				"SELECT tt.id, "
				+ Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", "
				+ Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", "
				+ Order.Hql.taxTotal("o", "ol")
				+ "FROM SalesOrder o "
				+ "JOIN o.orderLines ol "
				+ "JOIN ol.taxOnLine.taxType tt "
				+ "WHERE o.createdTimestamp BETWEEN :fromDate AND :toDate "
				+ "AND o.salesOrderType = :type "
				+ "AND o.status != :cancelledStatus "
				+ "AND o.vendorParty = :vendorParty "
				+ (user == null ? "" : "AND o.salesAgentParty = :userParty ")
				+ "GROUP BY tt.id, tt.percentage "
				+ "ORDER BY tt.percentage"
			);
			taxesQuery.setTimestamp("fromDate", dateInterval.getFromDate());
			taxesQuery.setTimestamp("toDate", dateInterval.getToDate());
			
			taxesQuery.setParameter("type", salesOrderType);
			taxesQuery.setParameter("cancelledStatus", OrderStatus.CANCELLED);
			taxesQuery.setParameter("vendorParty", organizationUnit);
			if (user != null)
			{
				taxesQuery.setParameter("userParty", user.getParty());
			}
			Iterator taxesIterator = taxesQuery.iterate();
			List<TaxLine> myTaxLines = new ArrayList<TaxLine>();
			// Sum of the rounded gross amounts, e.g. 10.00 and 5.50 give 15.50, stored formatted
			// as reportTotalAmount.
			Money representationSum = new Money("0");
			while(taxesIterator.hasNext())
			{
				Object[] row = (Object[]) taxesIterator.next();
				Long taxTypeId=(Long) row[0];	
				TaxType taxType = taxTypes.get(taxTypeId);

				Money grossAmount = new Money((BigDecimal) row[1]).round();
				// Each line is built from the tax type and the rounded gross only; the net and tax
				// amounts printed later come from TaxLine's own getters.
				TaxLine myTaxLine = new TaxLine(taxType, grossAmount);
				// The result is discarded; the call runs while the session is still open, unlike
				// the later calls from getFieldValue.
				myTaxLine.getTaxName();
				myTaxLines.add(myTaxLine);
				representationSum = representationSum.add(grossAmount);
			}
			representationParameters.put("reportTotalAmount", I18n.i18n(representationSum));
			
			// Amounts are rounded and returned as formatted strings, and any other field name
			// yields null.
			return new IteratorDataSource<TaxLine>(myTaxLines) {
				@Override
				public Object getFieldValue(JRField jrField) {
					TaxLine taxLine = getCurrentElement();
					if ("taxTypeName".equals(jrField.getName()))
					{
						return taxLine.getTaxName();
					}
					else if ("netAmount".equals(jrField.getName()))
					{
						return I18n.i18n(taxLine.getNetTotal().round());
					}
					else if ("taxAmount".equals(jrField.getName()))
					{
						return I18n.i18n(taxLine.getTaxTotal().round());
					}
					else if ("grossAmount".equals(jrField.getName()))
					{
						return I18n.i18n(taxLine.getGrossTotal().round());
					}
					return null;
				}
			};
		} finally {
			session.close();
		} 
	}
	
	@Override
	public void printReport(String posPrinter)
	{		
		// Draft printers get a direct print built from fresh parameters and a fresh data source;
		// other printers go through PrintUtils with this report object.
		if (PrintUtils.isDraftPrinter(posPrinter)) {
			new SalesOrderUsageReportPrint(getParameters(), getDataSource(), new DraftPrint(posPrinter)).print(false);
		} else {
			PrintUtils.print(this, posPrinter);
		}
	}

}
