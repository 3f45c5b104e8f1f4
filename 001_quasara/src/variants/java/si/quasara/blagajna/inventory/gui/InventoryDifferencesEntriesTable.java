/*
 * Builds a read-only Swing table and Jasper report parameters that compare the quantities counted
 * in an inventory revision with the quantities expected from inventory events, pricing each
 * difference at purchase and sales value. setPhysicalInventory clears the running totals, then
 * calculateInventoryDifferences runs every query in one Hibernate transaction: the counted
 * quantities first, then the basic differences, then the comparison with the previous revision
 * through a temporary table. While rows are built, the methods add each row's rounded values into
 * the instance's positive and negative totals and per-tax-type maps, which the report parameters
 * then read. The report type picks both the visible columns and the Jasper template.
 */
package si.quasara.blagajna.inventory.gui;

import static si.quasara.blagajna.common.I18n.i18n;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractEditForm;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionCloseType;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.gui.table.PercentageRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.StringUtils;

public class InventoryDifferencesEntriesTable extends JTableAndEditForm<AbstractEditForm<InventoryDifferencesEntriesTable.InventoryDifference>, InventoryDifferencesEntriesTable.InventoryDifference> {

  /**
   * Running sums of the rounded per-row values, split by sign; each stays null until a row of that
   * sign adds to it, so formatTotalField can leave out the missing side.
   */
  private Money totalPositiveSalesValue;
  private Money totalNegativeSalesValue;
  private Money totalPositiveInventoryValue;
  private Money totalNegativeInventoryValue;
  private Money totalNegativeSalesValueOfDifference;
  private Money totalPositiveSalesValueOfDifference;
  private Money totalNegativeInventoryValueOfDifference;
  private Money totalPositiveInventoryValueOfDifference;

  /**
   * Net inventory value per input tax type, split by the sign of the row's input tax value;
   * getTaxDifferences turns these into the tax summary text.
   */
  private Map<TaxType, NetTaxLine> totalNegativeTaxAmounts = new HashMap<>();
  private Map<TaxType, NetTaxLine> totalPositiveTaxAmounts = new HashMap<>();

  /**
   * Read lazily by every InventoryDifference when its sales price difference cell is rendered, so
   * it must be set before the table is filled.
   */
  private PriceList priceList;
  private InventoryDifferenceReportType inventoryDifferenceReportType;

  /**
   * The column list is built in a static helper because it has to exist before the super call; the
   * report type then picks one of three Jasper templates, with STORE and any other type falling to
   * the store template.
   */
  public InventoryDifferencesEntriesTable(InventoryDifferenceReportType inventoryDifferenceReportType) {
    super(i18n("InventoryDifferencesEntriesTable.Title", "Inventory differences"),
        new JSuperTable(getTableColumnProviders(inventoryDifferenceReportType)), false, false, false, false);
    if (inventoryDifferenceReportType == InventoryDifferenceReportType.RESTAURANT_INTERNAL)
      setReportFilename("/si/quasara/blagajna/inventory/report/InventoryDifferencesInternalReport.jasper");
    else if (inventoryDifferenceReportType == InventoryDifferenceReportType.RESTAURANT_OFFICIAL)
      setReportFilename("/si/quasara/blagajna/inventory/report/InventoryDifferencesOfficialReport.jasper");
    else
      setReportFilename("/si/quasara/blagajna/inventory/report/InventoryDifferencesStoreReport.jasper");
    this.inventoryDifferenceReportType = inventoryDifferenceReportType;
  }

  /**
   * Rows are computed results with no edit form, so a double click does nothing.
   */
  @Override
  protected void handleRowDoubleClicked() {

  }

  @Override
  protected void handlePrint()
  {
    // The user's answer is stored as a report parameter just before each print, so the question
    // comes up every time the report is printed.
    getReportParameterMap().put("showQuantityDifferenceIfZero", printRecordsIfQuantityDifferencesAreZero());
    super.handlePrint();
  }

  private boolean printRecordsIfQuantityDifferencesAreZero() {
    MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
                                                               i18n("InventoryDifferencesEntriesTable.printRecordsIfQuantityDifferencesAreZero", "Do you want to print also records without inventory differences?"),
                                                               i18n("InventoryDifferencesEntriesTable.printRecordsIfQuantityDifferencesAreZeroTitle", "Print all records"),
                                                               MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.QUESTION_MESSAGE);
    // Only an explicit NO gives false; any other answer, such as closing the dialog, prints all
    // records.
    if (answer == MgOptionPaneAnswer.NO)
      return false;
    return true;
  }
  
  /**
   * The totals are reset before the calculation because calculateBasicDifferences and
   * findQuantityFromPreviousInventoryRevision add into them instead of assigning; the report
   * parameters below read those totals, so they must be set after updateTable.
   */
  public void setPhysicalInventory(InventoryRevision inventoryRevision)
  {
    totalPositiveSalesValue = null;
    totalNegativeSalesValue = null;
    totalPositiveInventoryValue = null;
    totalNegativeInventoryValue = null;
    totalNegativeSalesValueOfDifference = null;
    totalPositiveSalesValueOfDifference = null;
    totalNegativeInventoryValueOfDifference = null;
    totalPositiveInventoryValueOfDifference = null;
    totalNegativeTaxAmounts = new HashMap<>();
    totalPositiveTaxAmounts = new HashMap<>();
    updateTable(calculateInventoryDifferences(inventoryRevision));
    getReportParameterMap().put("date", i18n(inventoryRevision.getTimestamp(), DateFormatKey.SHORT_DATETIME));
    getReportParameterMap().put("inventory", inventoryRevision.getInventory().getName());
    getReportParameterMap().put("totalSalesValueLabel", formatTotalField(getTotalPositiveSalesValue(), getTotalNegativeSalesValue()));
    getReportParameterMap().put("totalInventoryValueLabel", formatTotalField(getTotalPositiveInventoryValue(), getTotalNegativeInventoryValue()));
    getReportParameterMap().put("taxDifferences", getTaxDifferences());
    // The title depends only on the revision's close type: AS_DIFFERENCE gives the differences
    // title and every other close type gives the consumption title.
    getReportParameterMap().put("ReportTitle", inventoryRevision.getCloseType() == InventoryRevisionCloseType.AS_DIFFERENCE
                ? i18n("InventoryDifferencesEntriesTable.DifferencesReporTitle", "Inventory Revision Differences") :
                  i18n("InventoryDifferencesEntriesTable.ConsumptionReporTitle", "Inventory Revision Consumption"));
    // Totals against the previous revision are only filled for the internal restaurant report, the
    // only type that shows those columns.
    if (inventoryDifferenceReportType == InventoryDifferenceReportType.RESTAURANT_INTERNAL) {
      getReportParameterMap().put("totalSalesValueLabelOfDifferenceToPreviousRevision", formatTotalField(getTotalPositiveSalesValueOfDifference(), getTotalNegativeSalesValueOfDifference()));
      getReportParameterMap().put("totalInventoryValueLabelOfDifferenceToPreviousRevision", formatTotalField(getTotalPositiveInventoryValueOfDifference(), getTotalNegativeInventoryValueOfDifference()));
    }

    getReportParameterMap().put("differenceColumnTitle", i18n("InventoryDifferencesEntriesForm.DifferenceColumnTitle", "Difference"));
  }

  public PriceList getPriceList() {
    return priceList;
  }

  /**
   * Stores the price list before filling the table, because each row reads it through getPriceList
   * when its sales price difference is shown.
   */
  public void setPriceListAndPhisicalInventory(PriceList priceList, InventoryRevision inventoryRevision)
  {
    this.priceList = priceList;
    getReportParameterMap().put("pricelist", priceList == null ? null : priceList.getName());
    setPhysicalInventory(inventoryRevision);
  }

  /**
   * Both present gives "positive", "negative", " = ", "sum" joined with no separator, the negative
   * value bringing its own minus sign; for example 12.00 and -3.00 give text like 12.00-3.00 =
   * 9.00 in the locale's money format; one present gives that value alone, none gives null.
   */
  private String formatTotalField(Money positiveValue, Money negativeValue)
  {
    if (positiveValue != null && negativeValue != null)
      return i18n(positiveValue) + i18n(negativeValue) + " = " + i18n(positiveValue.add(negativeValue));
    else if (negativeValue != null)
      return i18n(negativeValue);
    else if (positiveValue != null)
      return i18n(positiveValue);
    else
      return null;
  }

  /**
   * Builds the multi-line VAT summary: for each tax type with a positive or negative line it
   * writes a heading, then the net base and the tax amount, each through formatTotalField.
   */
  private String getTaxDifferences() {
    Session session = HibernateUtils.createSession();
    List<TaxType> taxTypes;
    try {
      // The session is only needed to load the tax types and is closed straight away; the loop
      // below then works on the loaded objects and the in-memory maps.
      taxTypes = TaxTypeDAO.getInstance(session).findAll();
    }
    finally {
      session.close();
    }

    StringBuilder sb = new StringBuilder();
    // Output follows the order returned by findAll, and tax types with no line of either sign are
    // left out.
    for (TaxType taxType : taxTypes) {
      NetTaxLine positiveTaxLine = totalPositiveTaxAmounts.get(taxType);
      NetTaxLine negativeTaxLine = totalNegativeTaxAmounts.get(taxType);
      if (positiveTaxLine == null && negativeTaxLine == null) continue;
      Money positiveBaseAmount = positiveTaxLine == null ? null : positiveTaxLine.getNetTotal();
      Money negativeBaseAmount = negativeTaxLine == null ? null : negativeTaxLine.getNetTotal();
      sb.append(i18n("InventoryDifferencesEntriesTable.VatLabel", "VAT")).append(" ").append(taxType.toLocalizedString()).append(":\n");
      sb.append(i18n("InventoryDifferencesEntriesTable.Base", "base:")).append(" ").append(formatTotalField(positiveBaseAmount, negativeBaseAmount)).append("\n");

      Money positiveTaxAmount = positiveTaxLine == null ? null : positiveTaxLine.getTaxTotal();
      Money negativeTaxAmount = negativeTaxLine == null ? null : negativeTaxLine.getTaxTotal();
      sb.append(i18n("InventoryDifferencesEntriesTable.Tax", "tax:")).append(" ").append(formatTotalField(positiveTaxAmount, negativeTaxAmount)).append("\n");
    }

    return sb.toString();
  }

  /**
   * Every query runs in one transaction because the temporary table created in
   * calculateOtherDifferences is dropped on commit; the commit in the finally block is what
   * removes it, after all readers of the table have run.
   */
  private List<InventoryDifference> calculateInventoryDifferences(InventoryRevision inventoryRevision) {
    Session session = HibernateUtils.createSession();
    try {
      Transaction transaction = session.beginTransaction();
      try {
        // find product type inventory revision quantities
        Map<Long, BigDecimal> productTypeIdToInventoryRevisionQuantityMap = getProductTypeIdToInventoryRevisionQuantityMap(session, inventoryRevision);
        // With no counted entries there is nothing to compare, so the rest of the queries and the
        // temporary table are skipped and the table is emptied.
        if (productTypeIdToInventoryRevisionQuantityMap.isEmpty()) return Collections.emptyList();

        // find difference between physical and expected inventory
        Map<Long, InventoryDifference> differenceMap = calculateBasicDifferences(session, productTypeIdToInventoryRevisionQuantityMap, inventoryRevision);

        calculateOtherDifferences(session, differenceMap, productTypeIdToInventoryRevisionQuantityMap, inventoryRevision);

        return new ArrayList<>(differenceMap.values());
      }
      finally {
        transaction.commit();
      }
    }
    finally {
      session.close();
    }
  }

  /**
   * The order is fixed: the temporary table must exist before the two queries that read it, and
   * the previous-revision quantity must come after the changes since that revision, since its
   * totals depend on changesSincePreviousRevision.
   */
  private void calculateOtherDifferences(Session session, Map<Long, InventoryDifference> differenceMap, Map<Long, BigDecimal> productTypeIdToInventoryRevisionQuantityMap, InventoryRevision inventoryRevision) {
    createProductTypeToPreviousInventoryRevisionTimestampTable(session, differenceMap, productTypeIdToInventoryRevisionQuantityMap, inventoryRevision);
    sumAllChangesAndSalesSincePreviousInventoryRevision(session, differenceMap, productTypeIdToInventoryRevisionQuantityMap, inventoryRevision);
    findQuantityFromPreviousInventoryRevision(session, differenceMap, productTypeIdToInventoryRevisionQuantityMap, inventoryRevision);
  }

  /**
   * Sums the quantities counted for each product type at its previous revision, converting package
   * entries with the mapping valid on that revision's timestamp: base amount times the mapping
   * quantity plus the additional amount, null amounts counting as zero.
   */
  private void findQuantityFromPreviousInventoryRevision(Session session, Map<Long, InventoryDifference> differenceMap, Map<Long, BigDecimal> productTypeIdToInventoryRevisionQuantityMap, InventoryRevision inventoryRevision) {
    Query query = session.createQuery(
      "SELECT tptpir.productTypeId, SUM(coalesce(ire.baseQuantityAmount, 0) * pth.quantity + coalesce(ire.additionalQuantityAmount, 0)) " +
      "FROM TempProductTypeToPreviousInventoryRevision tptpir, " +
      "InventoryRevisionEntry ire, " +
      "PackageTypeToInventoryEntryProductTypeMapping pth " +
      "WHERE ire.productType = pth.packageType AND pth.inventoryEntryProductType.id = tptpir.productTypeId " +
      "AND ire.inventoryRevision.timestamp = tptpir.timestamp AND " +
      "ire.inventoryRevision.inventory = :inventory AND (ire.baseQuantityAmount IS NOT NULL OR ire.additionalQuantityAmount IS NOT NULL) " +
      "AND tptpir.timestamp BETWEEN coalesce(pth.dateInterval.fromDate, '0001-1-1') AND coalesce(pth.dateInterval.toDate, '9999-1-1') " +
      "AND tptpir.productTypeId IN (" + StringUtils.build(productTypeIdToInventoryRevisionQuantityMap.keySet(), ",") + ")\n" +
      "GROUP BY tptpir.productTypeId").
    setParameter("inventory", inventoryRevision.getInventory());
    for (Object[] row : (List<Object[]>)query.list()) {
      Long productTypeId = (Long)row[0];
      BigDecimal previousInventoryRevisionQuantity = (BigDecimal)row[1];
      InventoryDifference difference = differenceMap.get(productTypeId);
      // Every id in the temporary table comes from the counted-quantity map, which
      // calculateBasicDifferences turned fully into rows, so a missing row stops the calculation
      // with an exception.
      if (difference == null)
        throw new RuntimeException("This should not happen. ProductType.id = " + productTypeId);
      // Setting this makes the expected quantity by previous revision start from the earlier count
      // instead of falling back to expectedQuantity.
      difference.previousInventoryRevisionQuantity = previousInventoryRevisionQuantity;

      // accumulate total values of the difference to the previous revision
      Money salesValueOfDifference = difference.getTotalSalesValueOfDifferenceToPreviousInventoryRevision();
      if (salesValueOfDifference != null) {
        if (salesValueOfDifference.isNegative()) {
          totalNegativeSalesValueOfDifference = salesValueOfDifference.add(totalNegativeSalesValueOfDifference);
        } else {
          totalPositiveSalesValueOfDifference = salesValueOfDifference.add(totalPositiveSalesValueOfDifference);
        }
      }
      Money inventoryValueOfDifference = difference.getTotalInventoryValueOfDifferenceToPreviousInventoryRevision();
      if (inventoryValueOfDifference != null) {
        if (inventoryValueOfDifference.isNegative()) {
          totalNegativeInventoryValueOfDifference = inventoryValueOfDifference.add(totalNegativeInventoryValueOfDifference);
        } else {
          totalPositiveInventoryValueOfDifference = inventoryValueOfDifference.add(totalPositiveInventoryValueOfDifference);
        }
      }
    }
  }

  /**
   * For each product type sums every inventory event since its previous revision, and separately
   * the absolute sum of events tied to a dispatch order event or to a sales interval, which
   * becomes the sold amount.
   */
  private void sumAllChangesAndSalesSincePreviousInventoryRevision(Session session, Map<Long, InventoryDifference> differenceMap, Map<Long, BigDecimal> productTypeIdToInventoryRevisionQuantityMap, InventoryRevision inventoryRevision) {
    Query query = session.createQuery(
      "SELECT ie.productType.id, \n" +
      "SUM(ie.amount),\n" +
      "ABS(SUM(CASE WHEN pe.class = DispatchEvent OR ie.salesInterval.id IS NOT NULL THEN ie.amount ELSE 0 END)), tptpir.timestamp " +
      "FROM InventoryEvent ie, " +
      "TempProductTypeToPreviousInventoryRevision tptpir " +
      "LEFT JOIN ie.orderEvent pe " +
      "WHERE ie.productType.id = tptpir.productTypeId " +
      "AND ie.inventory = :inventory\n" +
      "AND ie.productType IN (" + StringUtils.build(productTypeIdToInventoryRevisionQuantityMap.keySet(), ",") + ")\n" +
      "AND ie.timestamp < :timestamp\n" +
      "AND (tptpir.timestamp IS NULL OR ie.timestamp > tptpir.timestamp) " +
      "GROUP BY ie.productType.id, tptpir.timestamp").
    setParameter("timestamp", new Date(inventoryRevision.getTimestamp().getTime() - 1)).
    setParameter("inventory", inventoryRevision.getInventory());
    for (Object[] row : (List<Object[]>)query.list()) {
      Long productTypeId = (Long)row[0];
      BigDecimal changesSincePreviousRevision = (BigDecimal)row[1];
      BigDecimal soldAmount = (BigDecimal)row[2];
      Date date = (Date)row[3];
      InventoryDifference difference = differenceMap.get(productTypeId);
      // A row with no sold events gets zero rather than null, so getSoldAmount and getUsedAmount
      // do not fall back to the quantity fields.
      if (soldAmount != null) difference.soldAmount = soldAmount;
      else difference.soldAmount = BigDecimal.ZERO;
      // Changes are only kept when a previous revision exists; without one,
      // getExpectedQuantityAccordingToPreviousInventoryRevision falls back to expectedQuantity,
      // which already covers all events.
      if (date != null) difference.changesSincePreviousRevision = changesSincePreviousRevision;
    }
  }

  /**
   * Fills a transaction-scoped table with, for each inventory-entry product type, the latest
   * earlier revision timestamp in this inventory at which one of its package types was counted
   * while its mapping was valid.
   */
  private void createProductTypeToPreviousInventoryRevisionTimestampTable(Session session, Map<Long, InventoryDifference> differenceMap, Map<Long, BigDecimal> productTypeIdToInventoryRevisionQuantityMap, InventoryRevision inventoryRevision) {
    session.createSQLQuery(
      "CREATE TEMPORARY TABLE temp_product_type_to_previous_inventory_revisions (product_type_id bigint, timestamp timestamp) ON COMMIT DROP").
    executeUpdate();

    // The outer joins with the IS NULL alternatives keep product types that were never counted
    // before, giving them a row with a null timestamp.
    session.createSQLQuery(
      "INSERT INTO temp_product_type_to_previous_inventory_revisions " +
      "SELECT pth.inventory_entry_product_type_id AS product_type_id,\n" +
      "   MAX(ir.timestamp) AS timestamp\n" +
      "   FROM package_type_inventory_entry_product_types pth\n" +
      "   LEFT OUTER JOIN inventory_revision_entries ire ON " +
          "pth.package_type_id =ire.product_type_id AND (ire.base_amount is not null OR ire.additional_amount IS NOT NULL) \n" +
      "   LEFT OUTER JOIN inventory_revisions ir ON ire.inventory_revision_id=ir.id\n" +
      "   WHERE (ir.timestamp IS NULL OR ir.timestamp <  :timestamp) " +
          "   AND (ir.timestamp IS NULL OR ir.timestamp BETWEEN coalesce(pth.from_date, '0001-1-1') AND coalesce(pth.to_date, '9999-1-1')) " +
          "   AND (ir.inventory_id IS NULL OR ir.inventory_id = :inventoryId) " +
          "   AND pth.inventory_entry_product_type_id IN (" + StringUtils.build(productTypeIdToInventoryRevisionQuantityMap.keySet(), ",") + ")\n" +
      "   GROUP BY pth.inventory_entry_product_type_id").
    setParameter("timestamp", inventoryRevision.getTimestamp()).
    setParameter("inventoryId", inventoryRevision.getInventory().getId()).
    executeUpdate();

    // Each product type that has a row in the temporary table starts with a sold amount of zero,
    // which sumAllChangesAndSalesSincePreviousInventoryRevision then replaces when it finds
    // events.
    Query query = session.createQuery("SELECT tptpir.productTypeId FROM TempProductTypeToPreviousInventoryRevision tptpir");
    for (Iterator<Long> iter = query.iterate(); iter.hasNext();) {
      Long productTypeId = iter.next();
      InventoryDifference difference = differenceMap.get(productTypeId);
      if (difference != null) difference.soldAmount = BigDecimal.ZERO;
    }
  }

  /**
   * Creates one row per counted product type: the expected quantity is the sum of its events since
   * its last revision event before this revision, and the counted quantity comes from the map;
   * rows are added to the basic totals as they are built.
   */
  private Map<Long, InventoryDifference> calculateBasicDifferences(Session session, Map<Long, BigDecimal> productTypeIdToInventoryRevisionQuantityMap, InventoryRevision inventoryRevision) {
    // Unit purchase values are looked up once for all ids at the revision timestamp instead of per
    // row.
    Map<Long, Money> unitValuesMap = inventoryRevision.getInventory().getUnitValues(productTypeIdToInventoryRevisionQuantityMap.keySet(), inventoryRevision.getTimestamp());

    // Ids are removed as event rows arrive, so what is left afterwards are the counted product
    // types with no events in the window.
    HashSet<Long> productTypeIds = new HashSet<>(productTypeIdToInventoryRevisionQuantityMap.keySet());

    Query query = session.createQuery(
      "SELECT  ie.productType.id, ie.productType.name, ie.productType.salesValue, ie.productType.metric.code, SUM(ie.amount), ie.productType.code, ie.productType.barcode, tt\n" +
      "FROM InventoryEvent ie\n" +
      "LEFT JOIN ie.productType.inputTaxType tt " +
      "WHERE ie.inventory.id = :inventoryId\n" +
        "AND ie.productType IN (" + StringUtils.build(productTypeIdToInventoryRevisionQuantityMap.keySet(), ",") + ")\n" +
        "AND ie.timestamp < :timestamp\n" +
        "AND (CASE WHEN ie.inventoryRevision.id IS NULL THEN ie.timestamp ELSE date_add(ie.timestamp, '1 microsecond') END) > (\n" +
        "    SELECT COALESCE(MAX(ie1.timestamp),'1900-01-01')\n" +
        "    FROM InventoryEventTable ie1\n" +
        "    WHERE ie1.inventory.id = :inventoryId" +
        "     AND ie1.productType.id = ie.productType.id\n" +
        "    AND ie1.timestamp < :timestamp\n" +
        "    AND ie1.inventoryRevision.id IS NOT NULL)\n" +
      "GROUP BY  ie.productType.id, ie.productType.name, ie.productType.salesValue, ie.productType.metric.code, ie.productType.code, ie.productType.barcode, tt").
    setParameter("timestamp", new Date(inventoryRevision.getTimestamp().getTime() - 1)).
    setParameter("inventoryId", inventoryRevision.getInventory().getId());

    Map<Long, InventoryDifference> differenceMap = new HashMap<Long, InventoryDifference>();
    for (Iterator<Object[]> iter = query.iterate(); iter.hasNext();) {
      Object[] row = iter.next();
      Long productTypeId = (Long)row[0];
      String productTypeName = (String)row[1];
      Money productTypeSalesValue = (Money)row[2];
      String productTypeMetricCode = (String)row[3];
      BigDecimal expectedQuantity = (BigDecimal)row[4];
      String code = (String)row[5];
      String barcode = (String)row[6];
      TaxType inputTaxType = (TaxType)row[7];
      BigDecimal revisedAmount = productTypeIdToInventoryRevisionQuantityMap.get(productTypeId);

      // This removal is what decides which ids the second query below has to load.
      productTypeIds.remove(productTypeId);

      InventoryDifference inventoryDifference = new InventoryDifference(productTypeId, productTypeName, productTypeMetricCode, productTypeSalesValue,
                                                                        expectedQuantity, revisedAmount, unitValuesMap.get(productTypeId), code, barcode, inputTaxType);
      differenceMap.put(productTypeId, inventoryDifference);

      // values are rounded per product type before being summed
      Money salesValue = inventoryDifference.getTotalSalesValue();
      if (salesValue != null) {
        if (salesValue.isNegative()) {
          totalNegativeSalesValue = salesValue.add(totalNegativeSalesValue);
        } else {
          totalPositiveSalesValue = salesValue.add(totalPositiveSalesValue);
        }
      }
      Money inventoryValue = inventoryDifference.getTotalInventoryValue();
      if (inventoryValue != null) {
        if (inventoryValue.isNegative()) {
          totalNegativeInventoryValue = inventoryValue.add(totalNegativeInventoryValue);
        } else {
          totalPositiveInventoryValue = inventoryValue.add(totalPositiveInventoryValue);
        }
      }

      // The input tax value only decides the sign of the bucket; the amount added to the tax map
      // is the row's net inventory value, which NetTaxLine later turns into tax.
      Money inputTaxValue = inventoryDifference.getInputTaxValue();
      if (inputTaxValue != null) {
        TaxType taxType = inventoryDifference.getInputTaxType();
        if (inputTaxValue.isNegative()) {
          addToTotalTaxAmount(inventoryValue, taxType, totalNegativeTaxAmounts);
        } else {
          addToTotalTaxAmount(inventoryValue, taxType, totalPositiveTaxAmounts);
        }

      }
    }

    // add all product type ids that didn't have inventory events
    if (!productTypeIds.isEmpty()) {
      Query query2 = session.createQuery("SELECT pt.id, pt.name, pt.salesValue, pt.metric.code, pt.code, pt.barcode, itt FROM ProductType pt LEFT JOIN pt.inputTaxType itt WHERE pt.id IN (" + StringUtils.build(productTypeIds, ", ") + ")");
      for (Iterator<Object[]> iter = query2.iterate(); iter.hasNext();) {
        Object[] row = iter.next();
        Long productTypeId = (Long)row[0];
        String productTypeName = (String)row[1];
        Money productTypeSalesValue = (Money)row[2];
        String productTypeMetricCode = (String)row[3];
        String code = (String)row[4];
        String barcode = (String)row[5];
        TaxType inputTaxType = (TaxType)row[6];
        InventoryDifference inventoryDifference = new InventoryDifference(productTypeId, productTypeName, productTypeMetricCode, productTypeSalesValue,
                                                                                             null, productTypeIdToInventoryRevisionQuantityMap.get(productTypeId),
                                                                                             unitValuesMap.get(productTypeId), code, barcode, inputTaxType);
        differenceMap.put(productTypeId, inventoryDifference);
      }
    }

    return differenceMap;
  }

  /**
   * The first value of a tax type creates its line and later values add into it.
   */
  private void addToTotalTaxAmount(Money inventoryValue, TaxType taxType, Map<TaxType, NetTaxLine> taxAmountMap) {
    if (!taxAmountMap.containsKey(taxType))
      taxAmountMap.put(taxType, new NetTaxLine(taxType, inventoryValue));
    else
      taxAmountMap.get(taxType).add(inventoryValue);
  }

  /**
   * Converts each counted package entry into the quantity of its inventory-entry product type with
   * the mapping valid on the revision timestamp: for example 2 boxes of 12 plus 3 loose units give
   * 2 * 12 + 3 = 27; when zzString1 holds a number it is used in place of base times quantity.
   */
  private Map<Long, BigDecimal> getProductTypeIdToInventoryRevisionQuantityMap(Session session, InventoryRevision inventoryRevision) {
    List<Object[]> list = session.createQuery(
      "SELECT pth.inventoryEntryProductType.id, SUM(coalesce(cast(ire.zzString1 as int), coalesce(ire.baseQuantityAmount, 0) * pth.quantity) + coalesce(ire.additionalQuantityAmount, 0)) " +
      "FROM InventoryRevisionEntry ire, " +
      "PackageTypeToInventoryEntryProductTypeMapping pth " +
      "WHERE ire.productType = pth.packageType " +
      "AND ire.inventoryRevision = :inventoryRevision " +
      "AND NOT (ire.baseQuantityAmount IS NULL AND ire.additionalQuantityAmount IS NULL) " +
      "AND :timestamp BETWEEN coalesce(pth.dateInterval.fromDate, '1900-1-1') AND coalesce(pth.dateInterval.toDate, '9999-1-1') " +
      "GROUP BY pth.inventoryEntryProductType.id").
    setParameter("inventoryRevision", inventoryRevision).
    setParameter("timestamp", inventoryRevision.getTimestamp()).
    list();
    Map<Long, BigDecimal> map = new HashMap<>();
    for (Object[] row : list) map.put((Long)row[0], (BigDecimal)row[1]);
    return map;
  }

  /**
   * Builds the column list for a report type; every type except the internal restaurant one also
   * gets three summable, hidden-by-default columns for each purchasing tax type, loaded through a
   * short session.
   */
  private static List<? extends TableColumnProvider> getTableColumnProviders(InventoryDifferenceReportType inventoryDifferenceReportType)
  {
    List<TableColumnProvider> columnProviders = new ArrayList<>();
    columnProviders.addAll(getTableColumnProviders2(inventoryDifferenceReportType));
    if (!inventoryDifferenceReportType.equals(InventoryDifferenceReportType.RESTAURANT_INTERNAL)) {
      Session session = HibernateUtils.createSession();
      try {
        for (TaxType taxType : TaxTypeDAO.getInstance(session).findPurchasing()) {
          // Column names are prefixed with the tax type code so the three columns stay unique
          // across tax types.
          columnProviders.add(new ByTaxTypeColumnProvider(taxType.getCode() + "DeltaTaxBase", i18n("InventoryDifferencesEntriesForm.DeltaBaseTax", "Delta tax base {0}", taxType.toLocalizedString()), Money.class, taxType, TaxTypeColumnProviderDataType.DELTA_BASE).makeSummable().makeInvisibleByDefault());
          columnProviders.add(new ByTaxTypeColumnProvider(taxType.getCode() + "DeltaDeficiencyBase", i18n("InventoryDifferencesEntriesForm.DeltaDeficiencyBase", "Delta deficiency {0} base", taxType.toLocalizedString()), Money.class, taxType, TaxTypeColumnProviderDataType.DELTA_DEFICIENCY_BASE).makeSummable().makeInvisibleByDefault());
          columnProviders.add(new ByTaxTypeColumnProvider(taxType.getCode() + "DeltaDecifiencyTax", i18n("InventoryDifferencesEntriesForm.DeltaDeficiencyTax", "Delta deficiency {0} tax", taxType.toLocalizedString()), Money.class, taxType, TaxTypeColumnProviderDataType.DELTA_DEFICIENCY_TAX).makeSummable().makeInvisibleByDefault());
        }
      }
      finally {
        session.close();
      }
    }

    return columnProviders;
  }

  /**
   * The flags turn column groups on: official and store share the quantity and purchase value
   * columns, official alone adds input tax, internal alone adds the previous-revision and
   * sold/used columns, and store alone adds the sales price difference; a column the type does not
   * use is put in the list as null.
   */
  private static List<? extends TableColumnProvider> getTableColumnProviders2(InventoryDifferenceReportType inventoryDifferenceReportType)
  {
    boolean internal = inventoryDifferenceReportType == InventoryDifferenceReportType.RESTAURANT_INTERNAL;
    boolean official = inventoryDifferenceReportType == InventoryDifferenceReportType.RESTAURANT_OFFICIAL;
    boolean store = inventoryDifferenceReportType == InventoryDifferenceReportType.STORE;

    return Arrays.asList(
        new PropertyPathTableColumnProvider("productTypeName", i18n("InventoryDifferencesEntriesForm.ProductTypeColumn", "Product type"), String.class, "productTypeName", SortOrder.ASCENDING),
        new PropertyPathTableColumnProvider("barcode", i18n("InventoryDifferencesEntriesForm.BarcodeColumn", "Barcode"), String.class, "barcode", store),
        new PropertyPathTableColumnProvider("code", i18n("InventoryDifferencesEntriesForm.CodeColumn", "Code"), String.class, "code", store),
        new PropertyPathTableColumnProvider("metric", i18n("InventoryDifferencesEntriesForm.MetricColumn", "Metric"), String.class, "productTypeMetricCode"),
        new PropertyPathTableColumnProvider("actualQuantity", i18n("InventoryDifferencesEntriesForm.ActualQuantityColumn", "Actual Quantity"), BigDecimal.class, "actualQuantity"),
        !official && !store ? null :
          new PropertyPathTableColumnProvider("expectedQuantity", i18n("InventoryDifferencesEntriesForm.ExpectedQuantityColumn", "Expected Quantity"), BigDecimal.class, "expectedQuantity"),
        !official && !store ? null :
          new PropertyPathTableColumnProvider("quantityDifference", i18n("InventoryDifferencesEntriesForm.DifferenceColumn", "Difference"), BigDecimal.class, "difference"),
        !official && !store ? null :
          new PropertyPathTableColumnProvider("surplus", i18n("InventoryDifferencesEntriesForm.SurplusColumn", "Surplus"), BigDecimal.class, "surplus"),
        !official && !store ? null :
          new PropertyPathTableColumnProvider("deficiency", i18n("InventoryDifferencesEntriesForm.DeficiencyColumn", "Deficiency"), BigDecimal.class, "deficiency"),
        !official && !store ? null :
          new PropertyPathTableColumnProvider("unitValue", i18n("InventoryDifferencesEntriesForm.PurchaseUnitValueColumn", "Purchase unit value"), Money.class, "unitInventoryValue"),
        !official && !store ? null :
          new PropertyPathTableColumnProvider("totalValue", i18n("InventoryDifferencesEntriesForm.PurchaseValueColumn", "Purchase value"), Money.class, "totalInventoryValue"),
        !official ? null :
          new PropertyPathTableColumnProvider("inputTaxType", i18n("InventoryDifferencesEntriesForm.InputTaxTypeColumn", "Input tax"), BigDecimal.class, "inputTaxType.percentage", new PercentageRenderer(2, 2)),
        !official ? null :
          new PropertyPathTableColumnProvider("inputTaxValue", i18n("InventoryDifferencesEntriesForm.TaxValueColumn", "Tax value"), Money.class, "inputTaxValue"),
        !internal ? null :
          new PropertyPathTableColumnProvider("expectedQuantityAccordingToPreviousInventoryRevision", i18n("InventoryDifferencesEntriesForm.ExpectedQuantityAccordingToPreviousInventoryRevision", "Expected quantity according to previous revision"), BigDecimal.class, "expectedQuantityAccordingToPreviousInventoryRevision"),
        !internal ? null :
          new PropertyPathTableColumnProvider("quantityDifferenceToPreviousInventoryRevision", i18n("InventoryDifferencesEntriesForm.DifferenceToPreviousInventoryRevisionColumn", "Difference to previous revision"), BigDecimal.class, "differenceToPreviousInventoryRevision", new MgTableCellRenderer(true)),
        !internal ? null :
          new PropertyPathTableColumnProvider("totalSalesValueToPreviousInventoryRevision", i18n("InventoryDifferencesEntriesForm.TotalSalesValueToPreviousInventoryRevisionColumn", "Sales unit value to previous revision"), Money.class, "totalSalesValueToPreviousInventoryRevision", new MgTableCellRenderer(true)),
        !internal ? null :
          new PropertyPathTableColumnProvider("soldAmount", i18n("InventoryDifferencesEntriesForm.SoldAmountColumn", "Sold amount"), BigDecimal.class, "soldAmount"),
        !internal ? null :
          new PropertyPathTableColumnProvider("usedAmount", i18n("InventoryDifferencesEntriesForm.UsedAmountColumn", "Used amount"), BigDecimal.class, "usedAmount"),
        !internal ? null :
          new PropertyPathTableColumnProvider("soldToUsedRatio", i18n("InventoryDifferencesEntriesForm.SoldToUsedRatioColumn", "Sold/Used"), BigDecimal.class, "soldToUsedRatio", new PercentageRenderer(2, 2)),
        !store ? null :
          new PropertyPathTableColumnProvider("salesPriceDifferenceCost", i18n("InventoryDifferencesEntriesForm.PriceColumn", "Sales price difference"), Money.class, "salesPriceDifferenceCost")
    );
  }

  /**
   * No edit form exists because the rows are computed and read-only.
   */
  @Override
  protected AbstractEditForm<InventoryDifference> createEditForm() {
    return null;
  }

  public Money getTotalPositiveSalesValue()
  {
    return totalPositiveSalesValue;
  }
  
  public Money getTotalNegativeSalesValue()
  {
    return totalNegativeSalesValue;
  }
  
  public Money getTotalPositiveInventoryValue()
  {
    return totalPositiveInventoryValue;
  }

  public Money getTotalNegativeInventoryValue()
  {
    return totalNegativeInventoryValue;
  }

  public Money getTotalNegativeSalesValueOfDifference() {
    return totalNegativeSalesValueOfDifference;
  }

  /**
   * Public setters on the difference totals; the next setPhysicalInventory clears and recomputes
   * them anyway.
   */
  public void setTotalNegativeSalesValueOfDifference(Money totalNegativeSalesValueOfDifference) {
    this.totalNegativeSalesValueOfDifference = totalNegativeSalesValueOfDifference;
  }

  public Money getTotalPositiveSalesValueOfDifference() {
    return totalPositiveSalesValueOfDifference;
  }

  public void setTotalPositiveSalesValueOfDifference(Money totalPositiveSalesValueOfDifference) {
    this.totalPositiveSalesValueOfDifference = totalPositiveSalesValueOfDifference;
  }

  public Money getTotalNegativeInventoryValueOfDifference() {
    return totalNegativeInventoryValueOfDifference;
  }

  public void setTotalNegativeInventoryValueOfDifference(Money totalNegativeInventoryValueOfDifference) {
    this.totalNegativeInventoryValueOfDifference = totalNegativeInventoryValueOfDifference;
  }

  public Money getTotalPositiveInventoryValueOfDifference() {
    return totalPositiveInventoryValueOfDifference;
  }

  public void setTotalPositiveInventoryValueOfDifference(Money totalPositiveInventoryValueOfDifference) {
    this.totalPositiveInventoryValueOfDifference = totalPositiveInventoryValueOfDifference;
  }

  public Map<TaxType, NetTaxLine> getTotalNegativeTaxAmounts() {
    return totalNegativeTaxAmounts;
  }

  public Map<TaxType, NetTaxLine> getTotalPositiveTaxAmounts() {
    return totalPositiveTaxAmounts;
  }

  /**
   * Chooses which per-tax-type value a ByTaxTypeColumnProvider returns.
   */
  private enum TaxTypeColumnProviderDataType
  {
    DELTA_BASE,
    DELTA_DEFICIENCY_BASE,
    DELTA_DEFICIENCY_TAX
  }

  /**
   * Column that shows a row's value only when the row's input tax type equals the column's tax
   * type, and null otherwise, so the summed column gives the total for one tax type.
   */
  private static class ByTaxTypeColumnProvider extends AbstractTableColumnProvider
  {
    private TaxType taxType;
    private TaxTypeColumnProviderDataType type;

    public ByTaxTypeColumnProvider(String name, String title, Class dataClass, @NotNull TaxType taxType, @NotNull TaxTypeColumnProviderDataType type)
    {
      super(name, title, dataClass);
      this.taxType = taxType;
      this.type = type;
    }

    @Override
    public Object getData(int rowIndex, Object object)
    {
      switch (type)
      {
        case DELTA_BASE:
          return ((InventoryDifference)object).getTotalInventoryValue(taxType);
        case DELTA_DEFICIENCY_BASE:
          return ((InventoryDifference)object).getTotalInventoryDeficiencyValue(taxType);
        case DELTA_DEFICIENCY_TAX:
          // The tax column is blank unless the row is a deficiency of this tax type, matching the
          // deficiency base column beside it.
          return ((InventoryDifference)object).getTotalInventoryDeficiencyValue(taxType) == null ? null : ((InventoryDifference)object).getInputTaxValue(taxType);
        default:
          throw new IllegalArgumentException("TaxTypeColumnProviderDataType " + type + " not supported.");
      }
    }
  }

  /**
   * Net amount for one tax type; the tax is derived from the net total when asked for, instead of
   * being added up per row.
   */
  public class NetTaxLine {
    private TaxType taxType;
    private Money netTotal;

    public NetTaxLine(TaxType taxType, Money netTotal) {
      this.taxType = taxType;
      this.netTotal = netTotal;
    }

    public Money getTaxTotal()
    {
      if (netTotal == null) return new Money(BigDecimal.ZERO);
      // Tax is gross minus net, rounded once on the total, so a small rounding difference can
      // appear against the sum of the per-row tax cells.
      return PriceUtils.convertToGross(netTotal, taxType).subtract(netTotal).round();
    }

    public Money getNetTotal() {
      return (Money)ObjectUtils.coalesce(netTotal, new Money(BigDecimal.ZERO));
    }

    /**
     * The first added value replaces the null total; later values are added to it.
     */
    public void add(Money net)
    {
      netTotal = netTotal == null ? net : netTotal.add(net);
    }
  }

  /**
   * One row per counted product type; expected, counted and previous-revision quantities are
   * stored, and every difference and value is worked out again on each call.
   */
  public class InventoryDifference {

    private long productTypeId;
    private String productTypeName;
    private String productTypeMetricCode;
    private Money productTypeSalesValue;
    private BigDecimal expectedQuantity;
    private BigDecimal actualQuantity;
    private BigDecimal soldAmount;
    private Money unitValue;
    /**
     * Stays null when no previous revision counted this product type, and then the
     * previous-revision columns fall back to expectedQuantity.
     */
    private BigDecimal previousInventoryRevisionQuantity;
    private BigDecimal changesSincePreviousRevision;
    private String code;
    private String barcode;
    private TaxType inputTaxType;

    public InventoryDifference(long productTypeId, String productTypeName, String productTypeMetricCode, Money productTypeSalesValue,
                               BigDecimal expectedQuantity, BigDecimal actualQuantity, Money unitValue, String code, String barcode, TaxType inputTaxType) {
      this.productTypeId = productTypeId;
      this.productTypeName = productTypeName;
      this.productTypeMetricCode = productTypeMetricCode;
      this.productTypeSalesValue = productTypeSalesValue;
      this.expectedQuantity = expectedQuantity;
      this.actualQuantity = actualQuantity;
      this.unitValue = unitValue;
      this.code = code;
      this.barcode = barcode;
      this.inputTaxType = inputTaxType;
    }

    public BigDecimal getActualQuantity() {
      return actualQuantity;
    }

    public BigDecimal getExpectedQuantity() {
      return expectedQuantity;
    }

    public String getProductTypeName() {
      return productTypeName;
    }

    public String getProductTypeMetricCode() {
      return productTypeMetricCode;
    }

    /**
     * Counted minus expected, for example 7 - 10 = -3; a zero difference is returned as null, so
     * balanced rows have no surplus or deficiency and add nothing to the totals.
     */
    public BigDecimal getDifference() {
      if (expectedQuantity == null || actualQuantity == null) return null;
      BigDecimal difference = actualQuantity.subtract(expectedQuantity);
      return difference.compareTo(BigDecimal.ZERO) == 0 ? null : difference;
    }

    public BigDecimal getSurplus() {
      // The deficiency keeps its negative sign, so a difference of -3 shows deficiency -3 and
      // surplus 0.
      return getDifference() != null && getDifference().compareTo(BigDecimal.ZERO) > 0 ? getDifference() : BigDecimal.ZERO;
    }

    public BigDecimal getDeficiency() {
      return getDifference() != null && getDifference().compareTo(BigDecimal.ZERO) < 0 ? getDifference() : BigDecimal.ZERO;
    }

    /**
     * Counted quantity minus the quantity expected from the previous revision; for example a
     * previous count of 20 with changes of -5 expects 15, and a count of 12 gives -3; zero again
     * becomes null.
     */
    public BigDecimal getDifferenceToPreviousInventoryRevision() {
      if (actualQuantity == null) return null;
      BigDecimal expectedQuantityAccordingToPreviousInventoryRevision = getExpectedQuantityAccordingToPreviousInventoryRevision();
      if (expectedQuantityAccordingToPreviousInventoryRevision == null) return null;
      BigDecimal difference = actualQuantity.subtract(expectedQuantityAccordingToPreviousInventoryRevision);
      return difference.compareTo(BigDecimal.ZERO) == 0 ? null : difference;
    }

    /**
     * Previous count plus the events since then, a missing change sum counting as zero; with no
     * previous count the ordinary expected quantity is used.
     */
    public BigDecimal getExpectedQuantityAccordingToPreviousInventoryRevision() {
      return previousInventoryRevisionQuantity == null ?
          expectedQuantity :
          previousInventoryRevisionQuantity.add(changesSincePreviousRevision == null ? BigDecimal.ZERO : changesSincePreviousRevision);
    }

    public Money getUnitInventoryValue() {
      return unitValue == null ? null : unitValue.round();
    }

    public Money getTotalInventoryValue() {
      // Unit value times difference, rounded per row; for example 2.50 times -3 gives -7.50.
      return unitValue != null && getDifference() != null ? unitValue.multiply(getDifference()).round() : null;
    }

    public Money getTotalSalesValue() {
      return productTypeSalesValue != null && getDifference() != null ? productTypeSalesValue.multiply(getDifference()).round() : null;
    }

    public Money getTotalInventoryValueOfDifferenceToPreviousInventoryRevision() {
      return unitValue != null && getDifferenceToPreviousInventoryRevision() != null ? unitValue.multiply(getDifferenceToPreviousInventoryRevision()).round() : null;
    }

    public Money getTotalSalesValueOfDifferenceToPreviousInventoryRevision() {
      return getDifferenceToPreviousInventoryRevision() != null && productTypeSalesValue != null ? productTypeSalesValue.multiply(getDifferenceToPreviousInventoryRevision()).round() : null;
    }

    /**
     * Gives the same result as getTotalSalesValueOfDifferenceToPreviousInventoryRevision, which
     * feeds the totals; this getter is the one the internal report column reads.
     */
    public Money getTotalSalesValueToPreviousInventoryRevision() {
      return productTypeSalesValue != null && getDifferenceToPreviousInventoryRevision() != null ? productTypeSalesValue.multiply(getDifferenceToPreviousInventoryRevision()).round() : null;
    }

    /**
     * With no sold amount the counted quantity is shown; types found in the temporary table always
     * have a sold amount, at least zero.
     */
    public BigDecimal getSoldAmount() {
      return soldAmount == null ? actualQuantity : soldAmount;
    }

    /**
     * Used amount is sold minus the difference to the previous revision: selling 8 while the count
     * is 3 below the expected quantity gives 8 - (-3) = 11.
     */
    public BigDecimal getUsedAmount() {
      BigDecimal differenceToPreviousInventoryRevision = getDifferenceToPreviousInventoryRevision();
      if (soldAmount == null) return expectedQuantity;
      return soldAmount.subtract(differenceToPreviousInventoryRevision == null ? BigDecimal.ZERO : differenceToPreviousInventoryRevision);
    }

    /**
     * Percent of sold over used minus one, to four significant digits: sold 9 and used 10 give 9 /
     * 10 - 1 = -0.1, that is -10; a used amount that is null, zero or negative gives null.
     */
    public BigDecimal getSoldToUsedRatio() {
      BigDecimal usedAmount =
          (getUsedAmount() == null || getUsedAmount().compareTo(BigDecimal.ZERO) == 0) ?
              null : getUsedAmount();
      return usedAmount == null || usedAmount.compareTo(BigDecimal.ZERO) < 0 ? null :
          getSoldAmount().divide(usedAmount, new MathContext(4)).
              subtract(BigDecimal.ONE).multiply(new BigDecimal(100));
    }

    public String getCode() {
      return code;
    }

    public String getBarcode() {
      return barcode;
    }

    /**
     * Opens its own Hibernate session on each call, which happens for every rendered cell, to read
     * the gross price of the product type's first catalog product in the table's current price
     * list, times the quantity difference; unlike the other money getters the product is not
     * rounded.
     */
    public Money getSalesPriceDifferenceCost() {
      Session session = HibernateUtils.createSession();
      try {
        ProductType productType = ProductTypeDAO.getInstance(session).findById(productTypeId, false);
        CatalogProduct catalogProduct = productType.getFirstCatalogProduct();
        if (catalogProduct == null) return null;
        return catalogProduct.getPrice(InventoryDifferencesEntriesTable.this.getPriceList()) != null &&
               catalogProduct.getPrice(InventoryDifferencesEntriesTable.this.getPriceList()).getGrossPrice() != null &&
               getDifference() != null ? catalogProduct.getPrice(InventoryDifferencesEntriesTable.this.getPriceList()).getGrossPrice().multiply(getDifference()) : null;
      }
      finally {
        session.close();
      }
    }

    public TaxType getInputTaxType() {
      return inputTaxType;
    }

    /**
     * Total inventory value times the tax type's math value, using the rounded per-row total.
     */
    public Money getInputTaxValue() {
      if (getTotalInventoryValue() == null) return null;
      if (getInputTaxType() == null) return getTotalInventoryValue();
      return getTotalInventoryValue().multiply(getInputTaxType().getMathValue());
    }

    /**
     * Limits the tax value to rows whose input tax type equals the given one, for the per-tax-type
     * columns.
     */
    public Money getInputTaxValue(TaxType taxType)
    {
      if (getInputTaxType() != null && taxType.equals(getInputTaxType()))
        return getInputTaxValue();
      else
        return null;
    }

    public Money getTotalInventoryValue(TaxType taxType)
    {
      if (getInputTaxType() != null && taxType.equals(getInputTaxType()))
        return getTotalInventoryValue();
      else
        return null;
    }

    /**
     * @param taxType
     * @return the total inventory value for the tax type if it is negative, else null
     */
    public Money getTotalInventoryDeficiencyValue(TaxType taxType)
    {
      if (getTotalInventoryValue() == null || !getTotalInventoryValue().isNegative())
        return null;
      return getTotalInventoryValue(taxType);
    }
  }
}
