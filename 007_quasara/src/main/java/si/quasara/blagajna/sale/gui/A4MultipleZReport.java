/*
 * Builds the data for an A4 report that prints several Z reports, one per sales interval, each
 * followed by a representation section. getParameters supplies report-wide values and the two
 * compiled subreports. getDataSource returns a MyDataSource, whose constructor builds a
 * ZMasterData and a RepresentationDataSource for every interval up front. Each row of MyDataSource
 * hands one interval's Z report data and its representation data to the subreports. Representation
 * figures come from HQL over non-cancelled representation orders of the current organization unit,
 * and a summed section merges them with the interval's own tax totals.
 */
package si.quasara.blagajna.sale.gui;

import static si.quasara.blagajna.common.I18n.i18n;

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
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.report.TaxTypeTotals;
import si.quasara.blagajna.sale.report.ZMasterData;
import si.quasara.blagajna.sale.report.ZReport;
import si.quasara.blagajna.sale.report.ZReportPrintOptions;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class A4MultipleZReport extends AbstractReportData {

	private final ZReportPrintOptions printOptions;
	private List<SalesInterval> salesIntervals;
	/**
	 * Passed unchanged to the template as addRepresentationData; the representation data itself is
	 * built for every interval whatever this flag says.
	 */
	private boolean addRepresentationDataToZReport;

	protected A4MultipleZReport(List<SalesInterval> salesIntervals, ZReportPrintOptions printOptions,
	                            boolean addRepresentationDataToZReport) {
		super("/si/quasara/blagajna/sale/report/A4MultipleZReport.jasper");
		this.salesIntervals = salesIntervals;
		this.printOptions = printOptions;
		this.addRepresentationDataToZReport = addRepresentationDataToZReport;
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<>();
		// Organization name and print time are taken from the current organization unit and the
		// moment of the call, so two calls can give different printDate values.
		parameters.put("organization", Party.currentOrganizationUnit().getName());
		parameters.put("printDate", i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		parameters.put("individualPages", printOptions.isPrintEachReportOnSeparatePage());
		parameters.put("addRepresentationData", addRepresentationDataToZReport);

		// Both subreports are loaded and localized on every call; a missing or unreadable template
		// surfaces as a RuntimeException wrapping the JRException.
		try {
			parameters.put("zReportSubReport", loadAndI18nReport("/si/quasara/blagajna/sale/report/A4ZReport.jasper"));
			parameters.put("representationSubReport", loadAndI18nReport("/si/quasara/blagajna/sale/report/ZReportRepresentationReport.jasper"));
		} catch (JRException e) {
			throw new RuntimeException(e);
		}

		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		// Each call builds a new MyDataSource, which runs every per-interval query in its
		// constructor, so all database work is repeated per call.
		return new MyDataSource();
	}

	/**
	 * Besides building the rows, this fills params with reportTotalAmount through
	 * getRepresentationTaxLines.
	 */
	private JRDataSource generateRepTaxesDataSource(DateTimeInterval dateInterval, Map<String, Object> params) {
		List<TaxLine> myTaxLines = getRepresentationTaxLines(dateInterval, params);

		return createTaxesIteratorDataSource(myTaxLines);
	}

	@NotNull
	private IteratorDataSource<TaxLine> createTaxesIteratorDataSource(List<TaxLine> myTaxLines) {
		// Rows expose the tax name and localized, rounded net, tax and gross amounts; any other
		// field name yields null.
		return new IteratorDataSource<TaxLine>(myTaxLines) {

			@Override
			public Object getFieldValue(JRField jrField) {
				TaxLine taxLine = getCurrentElement();

				if ("taxTypeName".equals(jrField.getName()))
					return taxLine.getTaxName();
				if ("netAmount".equals(jrField.getName()))
					return i18n(taxLine.getNetTotal().round());
				if ("taxAmount".equals(jrField.getName()))
					return i18n(taxLine.getTaxTotal().round());
				if ("grossAmount".equals(jrField.getName()))
					return i18n(taxLine.getGrossTotal().round());
				return null;
			}
		};
	}

	/**
	 * Uses its own Hibernate session, closed in finally even when the query fails, and writes the
	 * sum of the rounded gross amounts into params under reportTotalAmount.
	 */
	private List<TaxLine> getRepresentationTaxLines(DateTimeInterval dateInterval, Map<String, Object> params) {
		List<TaxLine> myTaxLines = new ArrayList<>();
		Session session = HibernateUtils.createSession();
		try {
			// Tax types are cached by id so each result row can be turned back into a TaxType; an
			// id not returned by findAll leaves the TaxType null.
			Map<Long,TaxType> taxTypes = new HashMap<>();
			for (TaxType taxType : TaxTypeDAO.getInstance(session).findAll()) {
				taxTypes.put(taxType.getId(), taxType);
			}

			// One row per tax type, ordered by percentage, holding id, gross, net and tax totals
			// over representation orders that are not cancelled, belong to the current
			// organization unit and were created within the interval, bounds included.
			Query taxesQuery = session.createQuery(
							"SELECT tt.id, " + Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", " +
							Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", " +
							Order.Hql.taxTotal("o", "ol") +
							"FROM SalesOrder o " +
							"JOIN o.orderLines ol " +
							"JOIN ol.taxOnLine.taxType tt " +
							"WHERE o.createdTimestamp BETWEEN :fromDate AND :toDate " +
							"AND o.salesOrderType = :type " +
							"AND o.status != :cancelledStatus " +
							"AND o.vendorParty = :vendorParty " +
							"GROUP BY tt.id, tt.percentage " +
							"ORDER BY tt.percentage");
			taxesQuery.setTimestamp("fromDate", dateInterval.getFromDate());
			taxesQuery.setTimestamp("toDate", dateInterval.getToDate());
			taxesQuery.setParameter("type", SalesOrderType.REPRESENTATION);
			taxesQuery.setParameter("cancelledStatus", OrderStatus.CANCELLED);
			taxesQuery.setParameter("vendorParty", Party.currentOrganizationUnit());
			Iterator taxesIterator = taxesQuery.iterate();
			Money representationSum = new Money("0");
			while(taxesIterator.hasNext()) {
				Object[] row = (Object[])taxesIterator.next();
				Long taxTypeId = (Long)row[0];
				TaxType taxType = taxTypes.get(taxTypeId);
				// Only the gross column is used to build the TaxLine, and it is rounded before
				// being added, so the total is a sum of rounded values.
				Money grossAmount = new Money((BigDecimal)row[1]).round();
				TaxLine myTaxLine = new TaxLine(taxType, grossAmount);
				myTaxLine.getTaxName();
				myTaxLines.add(myTaxLine);
				representationSum = representationSum.add(grossAmount);
			}
			params.put("reportTotalAmount", i18n(representationSum));

		} finally {
			session.close();
		}
		return myTaxLines;
	}

	/**
	 * Merges the interval's representation tax lines with its regular tax totals into one line per
	 * TaxType and writes grand gross and net totals into params. Example: representation gross
	 * 12.20 and regular gross 100.00 at one tax type, plus 50.00 at another, give lines of 112.20
	 * and 50.00 and a reportTotalAmount of 162.20.
	 */
	private JRDataSource generateSumTaxesDataSource(ZMasterData zMasterData, Map<String, Object> params) {
		List<TaxTypeTotals> masterDataTaxLines = zMasterData.getTaxLines();

		// This call also puts a representation-only reportTotalAmount into params; the put after
		// the loop overwrites it.
		List<TaxLine> representationTaxLines = getRepresentationTaxLines(zMasterData.getSalesInterval().getDateInterval(), params);

		Money sum = Money.ZERO;
		Money netSum = Money.ZERO;
		List<TaxLine> taxLines = new ArrayList<>(representationTaxLines);
		for (TaxTypeTotals masterDataTaxLine : masterDataTaxLines) {
			TaxLine line = new TaxLine(masterDataTaxLine.getType(), masterDataTaxLine.getGrossTotals().getTotal());
			taxLines.add(line);
		}

		Map<TaxType, TaxLine> summedTaxLines = new HashMap<>();
		// The first line seen for a type becomes the summed line, and later lines of that type add
		// their gross to it in place; sum and netSum add each input line's own gross and net as it
		// is read.
		for (TaxLine taxLine : taxLines) {
			if (summedTaxLines.containsKey(taxLine.getType())) {
				TaxLine summedLine = summedTaxLines.get(taxLine.getType());
				summedLine.setGrossTotal(summedLine.getGrossTotal().add(taxLine.getGrossTotal()));
				summedTaxLines.put(taxLine.getType(), summedLine);
			} else {
				summedTaxLines.put(taxLine.getType(), taxLine);
			}
			sum = sum.add(taxLine.getGrossTotal());
			netSum = netSum.add(taxLine.getNetTotal());

		}
		params.put("reportTotalAmount", i18n(sum));
		params.put("netReportTotalAmount", i18n(netSum));

		// Lines come out in HashMap iteration order, not sorted by tax percentage.
		return createTaxesIteratorDataSource(new ArrayList<>(summedTaxLines.values()));
	}

	/**
	 * Loads a compiled template from the classpath and localizes it in place before returning it.
	 */
	private JasperReport loadAndI18nReport(String reportPath) throws JRException {
		JasperReport jasperReport = (JasperReport) JRLoader.loadObject(A4MultipleZReport.class.getResourceAsStream(reportPath));
		i18n(jasperReport);
		return jasperReport;
	}

	/**
	 * Walks the intervals in the given order, pairing each interval's ZMasterData with the
	 * RepresentationDataSource at the same position.
	 */
	private class MyDataSource implements JRDataSource {
		private Iterator<ZMasterData> iterator;
		private ZMasterData row;
		private Iterator<RepresentationDataSource> representationIterator;
		private RepresentationDataSource representationRow;

		public MyDataSource() {
			List<ZMasterData> data = new ArrayList<>();
			List<RepresentationDataSource> representationData = new ArrayList<>();

			try {
				// Loaded once; the same instances are placed in every interval's parameters.
				JasperReport paymentMethodsReport = loadAndI18nReport("/si/quasara/blagajna/sale/report/ZReportPaymentMethods.jasper");
				JasperReport usersReport = loadAndI18nReport("/si/quasara/blagajna/sale/report/A4ZReportUsersSubReport.jasper");

				for (SalesInterval interval : salesIntervals) {
					// The interval is loaded through the report's session before ZMasterData reads
					// from it.
					ZMasterData reportData = new ZMasterData(HibernateUtils.loadInSession(getSession(), interval), getSession(), printOptions);
					reportData.getParameters().put("PaymentMethodsSubReport", paymentMethodsReport);
					reportData.getParameters().put("UsersSubReport", usersReport);
					reportData.getParameters().put("ShowUsersReport", printOptions.isPrintAnyUsersDataOnZReport());
					data.add(reportData);

					// Built right after the ZMasterData because it reads that data's interval and
					// tax totals; its queries run now, not when the row is printed.
					RepresentationDataSource representationDataSource = new RepresentationDataSource(reportData);
					representationData.add(representationDataSource);
				}
			} catch (JRException e) {
				throw new RuntimeException(e);
			}

			iterator = data.iterator();
			representationIterator = representationData.iterator();
		}

		@Override
		public boolean next() throws JRException {
			// Both lists get one entry per interval, so the two iterators run out together and are
			// advanced in step.
			if (!iterator.hasNext() && !representationIterator.hasNext())
				return false;

			row = iterator.next();
			representationRow = representationIterator.next();

			return true;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {

			// Each nested data source is paired with its parameter map, one pair for the Z report
			// subreport and one for the representation subreport.
			if ("zReportDataSource".equals(field.getName()))
				return row.getDataSource();
			if ("zReportParameters".equals(field.getName()))
				return row.getParameters();

			if ("representationDataSource".equals(field.getName()))
				return representationRow;
			if ("representationParameters".equals(field.getName()))
				return representationRow.getParameters();

			return null;
		}

	}

	// Representation orders grouped by sales agent and tax rate, with representation and summed tax subreports
	private class RepresentationDataSource extends IteratorDataSource<Object[]> {
		/**
		 * Maps template field names to columns of the grouped query row: agent name, tax
		 * percentage, gross and tax.
		 */
		private Map<String, Integer> FIELD_NAME_TO_COL_INDEX_MAP = new HashMap<>();
		/**
		 * parameters serve the representation tax subreport and are what getParameters returns;
		 * sumParameters serve the summed tax subreport.
		 */
		private Map<String,Object> parameters = new HashMap<>();
		private Map<String,Object> sumParameters = new HashMap<>();
		private JRDataSource representationTaxesDataSource;
		private JRDataSource sumTaxesDataSource;

		public RepresentationDataSource(ZMasterData reportData) {

			DateTimeInterval dateInterval = reportData.getSalesInterval().getDateInterval();
			SalesOrderType salesOrderType = SalesOrderType.REPRESENTATION;

			// Both generators run before the labels below are put, and each writes
			// reportTotalAmount into its own map.
			representationTaxesDataSource = generateRepTaxesDataSource(dateInterval, parameters);

			sumTaxesDataSource = generateSumTaxesDataSource(reportData, sumParameters);

			FIELD_NAME_TO_COL_INDEX_MAP.put("userName", 0);
			FIELD_NAME_TO_COL_INDEX_MAP.put("taxPercentage", 1);
			FIELD_NAME_TO_COL_INDEX_MAP.put("amountWithTax", 2);
			FIELD_NAME_TO_COL_INDEX_MAP.put("taxAmount", 3);

			parameters.put("isOrganizationUnitVatLiable",true);
			parameters.put("ShowUsersReport", printOptions.isPrintAnyUsersDataOnZReport());
			parameters.put("netAmountLabel2",i18n("ZReportData.NetAmountLabel2","Base"));
			parameters.put("taxAmountLabel2",i18n("ZReportData.TaxAmountLabel2","Vat amount"));
			parameters.put("grossAmountLabel2",i18n("ZReportData.GrossAmountLabel2","Total"));
			parameters.put("printFullZReport",true);
			parameters.put("reportLabel", i18n("DraftRepresentationReport.RepresentationSumTitle", "Representation total:"));
			parameters.put("title",i18n("DraftRepresentationReport.RepresentationTitle", "Representation"));

			sumParameters.put("isOrganizationUnitVatLiable",true);
			sumParameters.put("ShowUsersReport", printOptions.isPrintAnyUsersDataOnZReport());
			sumParameters.put("netAmountLabel2",i18n("ZReportData.NetAmountLabel2","Base"));
			sumParameters.put("taxAmountLabel2",i18n("ZReportData.TaxAmountLabel2","Vat amount"));
			sumParameters.put("grossAmountLabel2",i18n("ZReportData.GrossAmountLabel2","Total"));
			sumParameters.put("printFullZReport",true);
			sumParameters.put("reportLabel", i18n("DraftRepresentationReport.SumTaxesTotalTitle", "Sum total:"));
			sumParameters.put("netTotalLabel", i18n("DraftRepresentationReport.SumNetTotalTitle", "Net total:"));
			sumParameters.put("title",i18n("DraftRepresentationReport.SumTaxesTitle", "Total"));

			try {
				// Two separate loads of the same template give each tax subreport its own
				// JasperReport instance; both are stored only in parameters.
				JasperReport representationTaxesReport = (JasperReport) JRLoader.loadObject(ZReport.class.getResourceAsStream("/si/quasara/blagajna/sale/report/ZReportTaxSubReport.jasper"));
				JasperReport sumTaxesReport = (JasperReport) JRLoader.loadObject(ZReport.class.getResourceAsStream("/si/quasara/blagajna/sale/report/ZReportTaxSubReport.jasper"));

				parameters.put("RepresentationTaxesSubReport", representationTaxesReport);
				parameters.put("SumTaxesSubReport", sumTaxesReport);
			} catch (JRException e) {
				throw new RuntimeException(e);
			}

			// Groups by agent name and line tax percentage, ordered by agent name, over the same
			// orders as the tax query: representation type, not cancelled, current organization
			// unit, creation time within the interval inclusive.
			Query query = getSession() .createQuery(
							"SELECT o.salesAgentParty.name, ol.taxOnLine.percentage, " +
							Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", " +
							Order.Hql.taxTotal("o", "ol") +
							"FROM SalesOrder o " +
							"JOIN o.orderLines ol " +
							"WHERE o.createdTimestamp BETWEEN :fromDate AND :toDate " +
							"AND o.salesOrderType = :type " +
							"AND o.status != :cancelledStatus " +
							"AND o.vendorParty = :vendorParty " +
							"GROUP BY o.salesAgentParty.name, ol.taxOnLine.percentage " +
							"ORDER BY o.salesAgentParty.name");
			query.setTimestamp("fromDate", dateInterval.getFromDate());
			query.setTimestamp("toDate", dateInterval.getToDate());
			query.setParameter("type", salesOrderType);
			query.setParameter("cancelledStatus", OrderStatus.CANCELLED);
			query.setParameter("vendorParty", Party.currentOrganizationUnit());

			List data = query.list();
			setCollection(data);
			// hasRepresentationData is put only when rows exist; otherwise the key stays absent
			// rather than false.
			if (!data.isEmpty())
				parameters.put("hasRepresentationData", true);
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			Integer index = FIELD_NAME_TO_COL_INDEX_MAP.get(field.getName());

			// Gross and tax are read and rounded for every field request; base is their
			// difference, so 122.00 gross and 22.00 tax give 100.00.
			Money amountWithTax = new Money((BigDecimal)(getCurrentElement())[2]).round();
			Money taxAmount = new Money((BigDecimal)(getCurrentElement())[3]).round();

			if ("base".equals(field.getName()))
				return amountWithTax.subtract(taxAmount);
			if ("amountWithTax".equals(field.getName()))
				return amountWithTax;
			if ("taxAmount".equals(field.getName()))
				return taxAmount;


			if ("RepresentationTaxesDataSource".equals(field.getName()))
				return representationTaxesDataSource;
			if ("RepresentationTaxesParameters".equals(field.getName()))
				return parameters;

			if ("SumTaxesDataSource".equals(field.getName()))
				return sumTaxesDataSource;
			if ("SumTaxesParameters".equals(field.getName()))
				return sumParameters;

			// The remaining mapped fields, userName and taxPercentage, come straight from the row;
			// unknown names give null.
			return index == null ? null : getCurrentElement()[index];
		}

		public Map<String, Object> getParameters() {
			return parameters;
		}
	}
}
