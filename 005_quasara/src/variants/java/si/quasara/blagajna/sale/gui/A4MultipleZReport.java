/*
 * Builds the data for a Jasper A4 report that prints one Z report per selected sales interval,
 * each followed by a representation section. MyDataSource yields one row per interval, pairing a
 * ZMasterData with a RepresentationDataSource; both are built eagerly when getDataSource is
 * called. Each RepresentationDataSource runs a per-agent query and, through
 * getRepresentationTaxLines, per-tax-type queries over representation orders of the current
 * organization unit. It then merges those tax lines with the interval's Z report tax lines into a
 * summed table. getParameters supplies the top-level parameters and the two subreports the master
 * template embeds.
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
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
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

public class A4MultipleZReport extends AbstractReportData
{
  /**
   * Shared by every interval's ZMasterData and read again for the ShowUsersReport flag in both
   * representation parameter maps.
   */
  private final ZReportPrintOptions printOptions;
  private List<SalesInterval> salesIntervals;
  private boolean addRepresentationDataToZReport;

  /**
   * The intervals may be detached; MyDataSource reloads each one into this report's session before
   * reading it.
   */
  protected A4MultipleZReport(List<SalesInterval> salesIntervals, ZReportPrintOptions printOptions,
      boolean addRepresentationDataToZReport)
  {
    super("/si/quasara/blagajna/sale/report/A4MultipleZReport.jasper");
    this.salesIntervals = salesIntervals;
    this.printOptions = printOptions;
    this.addRepresentationDataToZReport = addRepresentationDataToZReport;
  }



  /**
   * Builds a new map on each call, so both subreports are loaded from the classpath again every
   * time; a JRException while loading is rethrown unchecked.
   */
  @Override
  public Map<String, Object> getParameters()
  {
    Map<String, Object> parameters = new HashMap<String, Object>();
    // The current organization unit must be non-null here, since its name is read directly.
    parameters.put("organization",  Party.currentOrganizationUnit().getName());
    parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
    parameters.put("individualPages", printOptions.isPrintEachReportOnSeparatePage());
    parameters.put("addRepresentationData", addRepresentationDataToZReport);

    try {
      parameters.put("zReportSubReport", loadAndI18nReport("/si/quasara/blagajna/sale/report/A4ZReport.jasper"));
      parameters.put("representationSubReport", loadAndI18nReport("/si/quasara/blagajna/sale/report/ZReportRepresentationReport.jasper"));
      return parameters;
    } catch (JRException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public JRDataSource getDataSource()
  {
    return new MyDataSource();
  }


  /**
   * Returns a data source over the interval's representation tax lines; as a side effect, params
   * receives reportTotalAmount.
   */
  private JRDataSource generateRepTaxesDataSource(DateTimeInterval dateInterval, final  Map<String, Object> params) {
    List<TaxLine> myTaxLines = getRepresentationTaxLines(dateInterval, params);
    return createTaxesIteratorDataSource(myTaxLines);
  }

  @NotNull
  private IteratorDataSource<TaxLine> createTaxesIteratorDataSource(List<TaxLine> myTaxLines) {
    return new IteratorDataSource<TaxLine>(myTaxLines) {
      @Override
      public Object getFieldValue(JRField jrField) {
        TaxLine taxLine = getCurrentElement();
        if ("taxTypeName".equals(jrField.getName())) return taxLine.getTaxName();
        if ("netAmount".equals(jrField.getName())) return I18n.i18n(taxLine.getNetTotal().round());
        if ("taxAmount".equals(jrField.getName())) return I18n.i18n(taxLine.getTaxTotal().round());
        if ("grossAmount".equals(jrField.getName())) return I18n.i18n(taxLine.getGrossTotal().round());
        return null;
      }
    };
  }

  /**
   * Totals non-cancelled representation orders that the current organization unit created in the
   * interval, one row per tax type, ordered by percentage. Each TaxLine is built only from the tax
   * type and the rounded gross column. The rounded grosses are added up and written, formatted, to
   * params as reportTotalAmount. Opens and closes its own session.
   */
  private List<TaxLine> getRepresentationTaxLines(DateTimeInterval dateInterval, Map<String, Object> params) {
    List<TaxLine> myTaxLines = new ArrayList<TaxLine>();
    Session session = HibernateUtils.createSession();
    try {
      // All tax types are loaded once into an id map, so each result row can turn its id back into
      // an entity without another query.
      Map<Long, TaxType> taxTypes = new HashMap<Long, TaxType>();
      for (TaxType taxType : TaxTypeDAO.getInstance(session).findAll()) {
        taxTypes.put(taxType.getId(), taxType);
      }

     Query taxesQuery = session.createQuery(
          "SELECT tt.id, " +
          Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", " +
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

      // Each row is Object[] {tax type id, gross, net, tax} in the select's order.
      Iterator taxesIterator = taxesQuery.iterate();
      Money representationSum = new Money("0");
      while (taxesIterator.hasNext()) {
        Object[] row = ((Object[]) taxesIterator.next());
        Long taxTypeId = (Long) row[0];
        TaxType taxType = taxTypes.get(taxTypeId);
        Money grossAmount = new Money((BigDecimal) row[1]).round();
        TaxLine myTaxLine = new TaxLine(taxType, grossAmount);
        myTaxLine.getTaxName();
        myTaxLines.add(myTaxLine);
        // The total adds amounts already rounded, so it matches the sum of the printed lines.
        representationSum = representationSum.add(grossAmount);
      }
      params.put("reportTotalAmount", I18n.i18n(representationSum));
    } finally {
      session.close();
    }
    return myTaxLines;
  }

  /**
   * Merges the interval's Z report tax lines with its representation tax lines into one line per
   * tax type, and writes the overall gross and net totals to params.
   */
  private JRDataSource generateSumTaxesDataSource(ZMasterData zMasterData, Map<String, Object> params) {
    // Create z report taxLines
    List<TaxTypeTotals> masterDataTaxLines = zMasterData.getTaxLines();

    // Create representation taxLines
    List<TaxLine> representationTaxLines = getRepresentationTaxLines(zMasterData.getSalesInterval().getDateInterval(), params);
    Money sum = Money.ZERO;
    Money netSum = Money.ZERO;
    // Representation lines go first, so when a type appears in both sources, the representation
    // TaxLine is the one kept in the map and grown.
    List<TaxLine> taxLines = new ArrayList<TaxLine>(representationTaxLines);
    // Adapt z report tax lines for the generators
    for (TaxTypeTotals masterDataTaxLine : masterDataTaxLines) {
      // Each Z report total becomes a TaxLine built from its type and gross total, the same shape
      // as the representation lines.
      TaxLine line = new TaxLine(masterDataTaxLine.getType(), masterDataTaxLine.getGrossTotals().getTotal());
      taxLines.add(line);
    }

    // Join and sum the same type taxLines
    Map<TaxType, TaxLine> summedTaxLines = new HashMap<TaxType, TaxLine>();
    for (TaxLine taxLine : taxLines) {
      // The first line seen for a type is stored as is, and later lines add their gross into it,
      // so that TaxLine object is changed in place.
      if (summedTaxLines.containsKey(taxLine.getType())) {
        TaxLine summedLine = summedTaxLines.get(taxLine.getType());
        summedLine.setGrossTotal(summedLine.getGrossTotal().add(taxLine.getGrossTotal()));
        summedTaxLines.put(taxLine.getType(), summedLine);
      } else {
        summedTaxLines.put(taxLine.getType(), taxLine);
      }
      // Totals take every input line's gross and net before merging. For example, gross 100 from Z
      // data and 20 from representation for one type give one line of 120 and add 120 to sum.
      sum = sum.add(taxLine.getGrossTotal());
      netSum = netSum.add(taxLine.getNetTotal());
    }

    // Overwrites the reportTotalAmount that getRepresentationTaxLines wrote into this same map, so
    // the sum table shows the combined total.
    params.put("reportTotalAmount", I18n.i18n(sum));
    params.put("netReportTotalAmount", I18n.i18n(netSum));
    // The merged lines come out in HashMap order, not sorted by percentage.
    return createTaxesIteratorDataSource(new ArrayList<TaxLine>(summedTaxLines.values()));
  }

  /**
   * Loads a compiled report from the classpath and runs it through I18n.i18n before returning it.
   */
  private JasperReport loadAndI18nReport(String reportPath) throws JRException {
    JasperReport jasperReport = (JasperReport) JRLoader.loadObject(A4MultipleZReport.class.getResourceAsStream(reportPath));
    I18n.i18n(jasperReport);
    return jasperReport;
  }

  /**
   * Iterates over the selected sales intervals and supplies for each
   * its Z report data together with its representation data.
   */
  private class MyDataSource implements JRDataSource
  {
    /**
     * Advanced together with representationIterator in next(), so row and representationRow always
     * belong to the same interval.
     */
    private Iterator<ZMasterData> iterator;
    private ZMasterData row;
    private Iterator<RepresentationDataSource> representationIterator;
    private RepresentationDataSource representationRow;

    /**
     * Does all database work up front. For each interval in the given order, it reloads the
     * interval into the report's session, builds its ZMasterData, attaches the payment-method and
     * user subreports (loaded once and shared by all intervals), and builds the matching
     * RepresentationDataSource.
     */
    public MyDataSource() {
      List<ZMasterData> data = new ArrayList<ZMasterData>();
      List<RepresentationDataSource> representationData = new ArrayList<RepresentationDataSource>();
      try {
        JasperReport paymentMethodsReport = loadAndI18nReport("/si/quasara/blagajna/sale/report/ZReportPaymentMethods.jasper");
        JasperReport usersReport = loadAndI18nReport("/si/quasara/blagajna/sale/report/A4ZReportUsersSubReport.jasper");
        for (SalesInterval interval : salesIntervals) {
          ZMasterData reportData = new ZMasterData((SalesInterval) HibernateUtils.loadInSession(getSession(), interval), getSession(), printOptions);
          reportData.getParameters().put("PaymentMethodsSubReport", paymentMethodsReport);
          reportData.getParameters().put("UsersSubReport", usersReport);
          reportData.getParameters().put("ShowUsersReport", printOptions.isPrintAnyUsersDataOnZReport());
          data.add(reportData);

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
    public boolean next() throws JRException
    {
      // Both lists are filled in the same loop, so they have equal length and run out together;
      // with no intervals, the report gets no rows.
      if (!iterator.hasNext() && !representationIterator.hasNext()) return false;
      row = iterator.next();
      representationRow = representationIterator.next();
      return true;
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException
    {
      // Gives the master template a sub data source and a parameter map for the interval's Z
      // report and for its representation section.
      if ("zReportDataSource".equals(field.getName())) return row.getDataSource();
      if ("zReportParameters".equals(field.getName())) return row.getParameters();
      if ("representationDataSource".equals(field.getName())) return representationRow;
      if ("representationParameters".equals(field.getName())) return representationRow.getParameters();
      return null;
    }
  }

  /**
   * For one interval, holds the representation order rows grouped per sales agent and tax
   * percentage. It also holds two tax tables, one for representation only and one merging Z report
   * and representation lines, each with its own parameter map.
   */
  private class RepresentationDataSource extends IteratorDataSource<Object[]>
  {

    /**
     * Maps field names that read a raw column to that column's index in the query row.
     */
    private Map<String, Integer> FIELD_NAME_TO_COL_INDEX_MAP;
    private Map<String, Object> parameters;
    private Map<String, Object> sumParameters;
    private JRDataSource representationTaxesDataSource;
    private JRDataSource sumTaxesDataSource;

    public RepresentationDataSource(ZMasterData reportData)
    {
      FIELD_NAME_TO_COL_INDEX_MAP = new HashMap<String, Integer>();
      parameters = new HashMap<String, Object>();
      sumParameters = new HashMap<String, Object>();

      DateTimeInterval dateInterval = reportData.getSalesInterval().getDateInterval();
      SalesOrderType salesOrderType = SalesOrderType.REPRESENTATION;

      // Each call runs getRepresentationTaxLines, so the representation tax query runs twice per
      // interval; the first fills parameters, the second writes into sumParameters.
      representationTaxesDataSource = generateRepTaxesDataSource(dateInterval, parameters);
      sumTaxesDataSource = generateSumTaxesDataSource(reportData, sumParameters);

      FIELD_NAME_TO_COL_INDEX_MAP.put("userName", 0);
      FIELD_NAME_TO_COL_INDEX_MAP.put("taxPercentage", 1);
      FIELD_NAME_TO_COL_INDEX_MAP.put("amountWithTax", 2);
      FIELD_NAME_TO_COL_INDEX_MAP.put("taxAmount", 3);

      // Both maps get the same flags and amount labels; they differ only in reportLabel and title,
      // and sumParameters also gets netTotalLabel.
      parameters.put("isOrganizationUnitVatLiable", true);
      parameters.put("ShowUsersReport", printOptions.isPrintAnyUsersDataOnZReport());

      parameters.put("netAmountLabel2", I18n.i18n("ZReportData.NetAmountLabel2", "Base"));
      parameters.put("taxAmountLabel2", I18n.i18n("ZReportData.TaxAmountLabel2", "Vat amount"));
      parameters.put("grossAmountLabel2", I18n.i18n("ZReportData.GrossAmountLabel2", "Total"));

      parameters.put("printFullZReport", true);
      parameters.put("reportLabel", I18n.i18n("DraftRepresentationReport.RepresentationSumTitle", "Representation total:"));
      parameters.put("title", I18n.i18n("DraftRepresentationReport.RepresentationTitle", "Representation"));

      // Used for sum tables
      sumParameters.put("isOrganizationUnitVatLiable", true);
      sumParameters.put("ShowUsersReport", printOptions.isPrintAnyUsersDataOnZReport());

      sumParameters.put("netAmountLabel2", I18n.i18n("ZReportData.NetAmountLabel2", "Base"));
      sumParameters.put("taxAmountLabel2", I18n.i18n("ZReportData.TaxAmountLabel2", "Vat amount"));
      sumParameters.put("grossAmountLabel2", I18n.i18n("ZReportData.GrossAmountLabel2", "Total"));

      sumParameters.put("printFullZReport", true);
      sumParameters.put("reportLabel", I18n.i18n("DraftRepresentationReport.SumTaxesTotalTitle", "Sum total:"));
      sumParameters.put("netTotalLabel", I18n.i18n("DraftRepresentationReport.SumNetTotalTitle", "Net total:"));
      sumParameters.put("title", I18n.i18n("DraftRepresentationReport.SumTaxesTitle", "Total"));


      try
      {
        // The same compiled subreport is loaded twice, so each table gets its own JasperReport
        // object; both are put only into parameters.
        JasperReport representationTaxesReport = (JasperReport) JRLoader.loadObject(ZReport.class.getResourceAsStream("/si/quasara/blagajna/sale/report/ZReportTaxSubReport.jasper"));
        JasperReport sumTaxesReport = (JasperReport) JRLoader.loadObject(ZReport.class.getResourceAsStream("/si/quasara/blagajna/sale/report/ZReportTaxSubReport.jasper"));
        parameters.put("RepresentationTaxesSubReport", representationTaxesReport);
        parameters.put("SumTaxesSubReport", sumTaxesReport);
      } catch (JRException e)
      {
        throw new RuntimeException(e);
      }

      // Rows are Object[] {agent name, tax percentage, gross total, tax total}, grouped per agent
      // and percentage and sorted by agent name, with the same order filter as the tax-line query.
      // This query uses the report's session from getSession().
      Query query = getSession().createQuery(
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

      // The rows become this source's collection, one report line each.
      List data = query.list();
      this.setCollection(data);

      // Set only when rows exist; with no rows, the key is absent from parameters.
      if (!data.isEmpty()) {
        parameters.put("hasRepresentationData", true);
      }
    }

    /**
     * Columns 2 and 3 are read and rounded before the field name is checked, so every lookup,
     * including the table and parameter fields, needs a current row. base is rounded gross minus
     * rounded tax; for example, 12.20 and 2.20 give 10.00. amountWithTax and taxAmount return
     * before the index map is used, so only userName and taxPercentage read raw columns.
     */
    @Override
    public Object getFieldValue(JRField field) throws JRException
    {
      Integer index = FIELD_NAME_TO_COL_INDEX_MAP.get(field.getName());

      Money amountWithTax = new Money((BigDecimal)getCurrentElement()[2]).round();
      Money taxAmount = new Money((BigDecimal)getCurrentElement()[3]).round();

      if ("base".equals(field.getName())) return amountWithTax.subtract(taxAmount);
      if ("amountWithTax".equals(field.getName())) return amountWithTax;
      if ("taxAmount".equals(field.getName())) return taxAmount;

      if ("RepresentationTaxesDataSource".equals(field.getName())) return representationTaxesDataSource;
      if ("RepresentationTaxesParameters".equals(field.getName())) return parameters;
      if ("SumTaxesDataSource".equals(field.getName())) return sumTaxesDataSource;
      if ("SumTaxesParameters".equals(field.getName())) return sumParameters;

      return index == null ? null : getCurrentElement()[index];
    }

    /**
     * Returns the representation parameter map, which MyDataSource hands to the template as
     * representationParameters.
     */
    public Map<String, Object> getParameters()
    {
      return parameters;
    }
  }
}
