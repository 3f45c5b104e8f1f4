/*
 * Works out, for one inventory revision, how far each counted product quantity is from the
 * quantity the inventory events predict, shows one row per product in a read-only table and fills
 * the Jasper report parameters with formatted totals. A caller passes the revision to
 * setPhysicalInventory or setPriceListAndPhisicalInventory, which resets the running totals and
 * then calls calculateInventoryDifferences. That method turns counted package quantities into
 * product quantities, builds one InventoryDifference per counted product from event sums, and then
 * adds sales since, and counts at, each product's previous revision, using a temporary table
 * inside one transaction. While rows are built, positive and negative sales, purchase and per-tax
 * totals are summed into instance fields, which setPhysicalInventory then formats into report
 * parameters. The report type given at construction picks both the column set and the report
 * template.
 */
package si.quasara.blagajna.inventory.gui;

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

import si.quasara.blagajna.common.I18n;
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

/**
 * Read-only table of InventoryDifference rows: createEditForm gives no form and a row double-click
 * does nothing, so the table only displays, sums and prints.
 */
public class InventoryDifferencesEntriesTable extends JTableAndEditForm<AbstractEditForm<InventoryDifferencesEntriesTable.InventoryDifference>, InventoryDifferencesEntriesTable.InventoryDifference> {
    /**
     * Sums kept apart by sign, so a report can show surplus and deficiency next to their net; each
     * starts null, is reset to null before every calculation, and formatTotalField reads null as
     * "no value of this sign".
     */
    private Money totalPositiveSalesValue;
    private Money totalNegativeSalesValue;
    private Money totalPositiveInventoryValue;
    private Money totalNegativeInventoryValue;
    
    /**
     * Same sign-split sums, but against the quantity expected from the previous revision; only
     * findQuantityFromPreviousInventoryRevision adds to them, and only the internal report shows
     * them.
     */
    private Money totalNegativeSalesValueOfDifference;
    private Money totalPositiveSalesValueOfDifference;
    private Money totalNegativeInventoryValueOfDifference;
    private Money totalPositiveInventoryValueOfDifference;
    /**
     * Net purchase value per input tax type, split by the sign of each row's input tax value;
     * NetTaxLine derives the tax amount from these sums when getTaxDifferences formats them.
     */
    private Map<TaxType, NetTaxLine> totalNegativeTaxAmounts = new HashMap<TaxType, NetTaxLine>();
    private Map<TaxType, NetTaxLine> totalPositiveTaxAmounts = new HashMap<TaxType, NetTaxLine>();
    /**
     * Read lazily by InventoryDifference.getSalesPriceDifferenceCost each time that cell is asked
     * for a value, so changing it affects cells drawn afterwards.
     */
    private PriceList priceList;
    /**
     * Kept after construction because setPhysicalInventory adds the difference-to-previous totals
     * only for the internal report.
     */
    private InventoryDifferenceReportType inventoryDifferenceReportType;
    
    /**
     * getTableColumnProviders runs before the superclass constructor, since super needs the
     * finished JSuperTable; for report types other than internal it opens a database session, so
     * construction reads tax types from the database.
     */
    public InventoryDifferencesEntriesTable(InventoryDifferenceReportType inventoryDifferenceReportType) {
        super(
            I18n.i18n("InventoryDifferencesEntriesTable.Title", "Inventory differences"),
            new JSuperTable(InventoryDifferencesEntriesTable.getTableColumnProviders(inventoryDifferenceReportType)),
            false, false, false, false
        );
        // The internal and official restaurant types each have their own template; any other type,
        // STORE included, uses the store template.
        if (inventoryDifferenceReportType == InventoryDifferenceReportType.RESTAURANT_INTERNAL) {
            setReportFilename("/si/quasara/blagajna/inventory/report/InventoryDifferencesInternalReport.jasper");
        }
        else if (inventoryDifferenceReportType == InventoryDifferenceReportType.RESTAURANT_OFFICIAL) {
            setReportFilename("/si/quasara/blagajna/inventory/report/InventoryDifferencesOfficialReport.jasper");
        }
        else {
            setReportFilename("/si/quasara/blagajna/inventory/report/InventoryDifferencesStoreReport.jasper");
        }
        // Assigned after super returns, because a field cannot be set before the superclass
        // constructor call.
        this.inventoryDifferenceReportType = inventoryDifferenceReportType;
    }

    /**
     * Left empty on purpose: there is no edit form to open for a row.
     */
    @Override
    protected void handleRowDoubleClicked() {}

    @Override
    protected void handlePrint() {
        // The user is asked before every print, and the answer goes into the report parameters so
        // the report template can decide whether to print rows whose quantity difference is zero.
        getReportParameterMap().put("showQuantityDifferenceIfZero", printRecordsIfQuantityDifferencesAreZero());
        super.handlePrint();
    }
    
    /**
     * Prompts the user with printing records with zero amount differences.
     * 
     * @return boolean preference representing if records with zero amount differences in a report
     */
    private boolean printRecordsIfQuantityDifferencesAreZero() {
        // Blocks in a modal yes/no dialog on the calling thread, so print waits for the answer.
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
            this,
            I18n.i18n("InventoryDifferencesEntriesTable.printRecordsIfQuantityDifferencesAreZero", "Do you want to print also records without inventory differences?"),
            I18n.i18n("InventoryDifferencesEntriesTable.printRecordsIfQuantityDifferencesAreZeroTitle", "Print all records"),
            MgOptionPane.OptionType.YES_NO_OPTION,
            MgOptionPane.MessageType.QUESTION_MESSAGE);
        
        // Only an explicit NO returns false; any other answer, such as closing the dialog, counts
        // as yes and prints every row.
        if (answer == MgOptionPaneAnswer.NO) return false;
        return true;
    }
    
    /**
     * Calculates and fills the table with given physical inventory and all inventory events affected by it.
     * 
     * @param inventoryRevision Current inventory revision of which differences are being computed.
     */
    public void setPhysicalInventory(InventoryRevision inventoryRevision) {
        // All totals are reset first because the calculation adds onto the fields; without this a
        // second call would add the new revision's values to the old ones.
        totalPositiveSalesValue = null;
        totalNegativeSalesValue = null;
        totalPositiveInventoryValue = null;
        totalNegativeInventoryValue = null;
        totalNegativeSalesValueOfDifference = null;
        totalPositiveSalesValueOfDifference = null;
        totalNegativeInventoryValueOfDifference = null;
        totalPositiveInventoryValueOfDifference = null;
        // The maps are replaced, not cleared, so a map a caller got earlier from
        // getTotalNegativeTaxAmounts or getTotalPositiveTaxAmounts keeps the old figures.
        totalNegativeTaxAmounts =  new HashMap<TaxType, NetTaxLine>();
        totalPositiveTaxAmounts =  new HashMap<TaxType, NetTaxLine>();
        // Calculation must finish before the parameters below are read, since the totals and tax
        // maps are only filled as the rows are built.
        updateTable(calculateInventoryDifferences(inventoryRevision));
        // The revision timestamp is shown in the locale's short date-time form.
        getReportParameterMap().put("date", I18n.i18n(inventoryRevision.getTimestamp(), DateFormatKey.SHORT_DATETIME));
        getReportParameterMap().put("inventory", inventoryRevision.getInventory().getName());
        // Each total becomes "positive negative = sum", or just one amount when only one sign
        // occurs.
        getReportParameterMap().put("totalSalesValueLabel", formatTotalField(getTotalPositiveSalesValue(), getTotalNegativeSalesValue()));
        getReportParameterMap().put("totalInventoryValueLabel", formatTotalField(getTotalPositiveInventoryValue(), getTotalNegativeInventoryValue()));
        getReportParameterMap().put("taxDifferences", getTaxDifferences());
        
        // A revision closed AS_DIFFERENCE gets the differences title; every other close type gets
        // the consumption title.
        getReportParameterMap().put("ReportTitle", 
                (inventoryRevision.getCloseType() == InventoryRevisionCloseType.AS_DIFFERENCE) ?
                        I18n.i18n("InventoryDifferencesEntriesTable.DifferencesReporTitle", "Inventory Revision Differences") :
                            I18n.i18n("InventoryDifferencesEntriesTable.ConsumptionReporTitle", "Inventory Revision Consumption")
            );
        
        // Difference-to-previous totals are only formatted for the internal report, which is the
        // only type with those columns.
        if (inventoryDifferenceReportType == InventoryDifferenceReportType.RESTAURANT_INTERNAL) {
            getReportParameterMap().put("totalSalesValueLabelOfDifferenceToPreviousRevision", formatTotalField(getTotalPositiveSalesValueOfDifference(), getTotalNegativeSalesValueOfDifference()));
            getReportParameterMap().put("totalInventoryValueLabelOfDifferenceToPreviousRevision", formatTotalField(getTotalPositiveInventoryValueOfDifference(), getTotalNegativeInventoryValueOfDifference()));
        }
        getReportParameterMap().put("differenceColumnTitle", I18n.i18n("InventoryDifferencesEntriesForm.DifferenceColumnTitle", "Difference"));
    }
    
    /**
     * Read by InventoryDifference rows when they price the sales price difference column.
     */
    public PriceList getPriceList() {
        return priceList;
    }

    /**
     * Sets the price list used for sales price differences and fills the table.
     * @param priceList PriceList of the inventory revision
     * @param inventoryRevision important for {@link #setPhysicalInventory(InventoryRevision)}
     */
    public void setPriceListAndPhisicalInventory(PriceList priceList, InventoryRevision inventoryRevision) {
        // Stored before the table is filled; the price list name goes into the report, or null
        // when no price list is given.
        this.priceList = priceList;
        getReportParameterMap().put("pricelist", priceList == null ? null : priceList.getName());
        // Delegates to setPhysicalInventory, which recomputes every row and every total.
        setPhysicalInventory(inventoryRevision);
    }
    
    /**
     * Joins the two formatted amounts directly, then " = " and the formatted sum; for example,
     * positive 120.00 and negative -30.00 give both amounts followed by " = " and 90.00, one
     * present side gives just that amount, and neither gives null.
     */
    private String formatTotalField(Money positiveValue, Money negativeValue) {
        if (positiveValue != null && negativeValue != null) {
            return I18n.i18n(positiveValue) + I18n.i18n(negativeValue) + " = " + I18n.i18n(positiveValue.add(negativeValue));
        }
        else if (negativeValue != null) {
            return I18n.i18n(negativeValue);
        }
        else if (positiveValue != null) {
            return I18n.i18n(positiveValue);
        }
        else {
            return null;
        }
    }
    
    /**
     * Builds a multi-line text block with three lines per tax type: a "VAT <type>:" header, the
     * base line and the tax line, each in formatTotalField form with positive and negative parts.
     */
    private String getTaxDifferences() {
        // A short-lived session of its own is used only to load the tax types, which fixes the
        // order of the output blocks.
        Session session = HibernateUtils.createSession();
        
        List<TaxType> taxTypes;
        
        try {
            taxTypes = TaxTypeDAO.getInstance(session).findAll();
        } finally {
            // Closed in finally, before the loop, so the list is only read after the session is
            // gone.
            session.close();
        }
        
        StringBuilder sb = new StringBuilder();
        
        for (TaxType taxType : taxTypes) {
            NetTaxLine positiveTaxLine = totalPositiveTaxAmounts.get(taxType);
            NetTaxLine negativeTaxLine = totalNegativeTaxAmounts.get(taxType);
            
            // Tax types with no accumulated line of either sign are left out of the text.
            if (positiveTaxLine == null && negativeTaxLine == null) {
                continue;
            }
            // A missing side stays null so formatTotalField prints only the side that exists.
            Money positiveBaseAmount = (positiveTaxLine == null) ? null : positiveTaxLine.getNetTotal();
            Money negativeBaseAmount = (negativeTaxLine == null) ? null : negativeTaxLine.getNetTotal();
            
            sb.append(I18n.i18n("InventoryDifferencesEntriesTable.VatLabel", "VAT")).append(" ").append(taxType.toLocalizedString()).append(":\n");
            sb.append(I18n.i18n("InventoryDifferencesEntriesTable.Base", "base:")).append(" ").append(formatTotalField(positiveBaseAmount, negativeBaseAmount)).append("\n");
            
            // The tax amounts come from NetTaxLine.getTaxTotal, which derives them from the
            // accumulated net base.
            Money positiveTaxAmount = (positiveTaxLine == null) ? null : positiveTaxLine.getTaxTotal();
            Money negativeTaxAmount = (negativeTaxLine == null) ? null : negativeTaxLine.getTaxTotal();
            
            sb.append(I18n.i18n("InventoryDifferencesEntriesTable.Tax", "tax:")).append(" ").append(formatTotalField(positiveTaxAmount, negativeTaxAmount)).append("\n");
        }
        
        return sb.toString();
    }
    
    /**
     * Runs every query in one session and one transaction, because the temporary table made in
     * calculateOtherDifferences exists only until commit and the later queries join it.
     */
    @SuppressWarnings("unchecked")
    private List<InventoryDifference> calculateInventoryDifferences(InventoryRevision inventoryRevision) {
        Session session = HibernateUtils.createSession();
        
        try {
            // The transaction is opened before any query so the temporary table, created ON COMMIT
            // DROP, lives through all the queries that follow.
            Transaction transaction = session.beginTransaction();
        
            try {
                Map<Long, BigDecimal> productTypeIdToInventoryRevisionQuantityMap = getProductTypeIdToInventoryRevisionQuantityMap(session, inventoryRevision);

                // With no counted products this returns early, so the queries below that put the
                // counted ids into IN lists always have at least one id.
                if (productTypeIdToInventoryRevisionQuantityMap.isEmpty()) return Collections.emptyList();

                // Basic rows must exist before calculateOtherDifferences, which looks rows up by
                // product type id and fills in their previous-revision fields.
                Map<Long, InventoryDifference> differenceMap = calculateBasicDifferences(session, productTypeIdToInventoryRevisionQuantityMap, inventoryRevision);
                calculateOtherDifferences(session, differenceMap, productTypeIdToInventoryRevisionQuantityMap, inventoryRevision);

                // Rows come out in HashMap order; the table applies its own sort, ascending by
                // product type name.
                return new ArrayList<InventoryDifference>(differenceMap.values());
            } finally {
                // Commit runs in finally, even after an exception, and commit also drops the
                // temporary table.
                transaction.commit();
            }
        } finally {
            session.close();
        }
    }
    
    /**
     * Order matters: the temporary table of previous revision timestamps must be filled before the
     * two queries that join it.
     */
    private void calculateOtherDifferences(Session session, Map<Long, InventoryDifference> differenceMap, Map<Long, BigDecimal> productTypeIdToInventoryRevisionQuantityMap, InventoryRevision inventoryRevision) {
        createProductTypeToPreviousInventoryRevisionTimestampTable(session, productTypeIdToInventoryRevisionQuantityMap, inventoryRevision);
        
        sumAllChangesAndSalesSincePreviousInventoryRevision(session, differenceMap, productTypeIdToInventoryRevisionQuantityMap, inventoryRevision);
        
        findQuantityFromPreviousInventoryRevision(session, differenceMap, productTypeIdToInventoryRevisionQuantityMap, inventoryRevision);
    }
    
    /**
     * For each product type, sum the quantities counted at its previous inventory revision (from the temporary table).
     * Use package type to inventory entry product type mapping to convert package quantities.
     */
    @SuppressWarnings("unchecked")
    private void findQuantityFromPreviousInventoryRevision(Session session, Map<Long, InventoryDifference> differenceMap, Map<Long, BigDecimal> productTypeIdToInventoryRevisionQuantityMap, InventoryRevision inventoryRevision) {
        // For each counted product, sums the quantities counted at its previous revision,
        // converted as base packages times the mapping quantity plus additional units; for
        // example, 3 base packages with mapping quantity 6 and 2 additional units give 20. Only
        // mappings valid on the previous revision's date are used. A product whose temporary-table
        // timestamp is null matches no entry, so its previous quantity stays null and its
        // difference-to-previous columns stay empty.
        Query query = session.createQuery(
                "SELECT tptpir.productTypeId, " +
                "SUM(coalesce(ire.baseQuantityAmount, 0) * pth.quantity + coalesce(ire.additionalQuantityAmount, 0)) " +
                "FROM TempProductTypeToPreviousInventoryRevision tptpir, InventoryRevisionEntry ire, PackageTypeToInventoryEntryProductTypeMapping pth " +
                "WHERE ire.productType = pth.packageType " +
                "AND pth.inventoryEntryProductType.id = tptpir.productTypeId " +
                "AND ire.inventoryRevision.timestamp = tptpir.timestamp " +
                "AND ire.inventoryRevision.inventory = :inventory " +
                "AND (ire.baseQuantityAmount IS NOT NULL OR ire.additionalQuantityAmount IS NOT NULL) " +
                // mappings valid at the time of the previous revision
                "AND tptpir.timestamp BETWEEN coalesce(pth.dateInterval.fromDate, '0001-1-1') AND coalesce(pth.dateInterval.toDate, '9999-1-1') " +
                "AND tptpir.productTypeId IN (" + StringUtils.build(productTypeIdToInventoryRevisionQuantityMap.keySet(), ",") + ")\n" +
                "GROUP BY tptpir.productTypeId")
            .setParameter("inventory", inventoryRevision.getInventory());
        
        // Each row fills one InventoryDifference and then adds its values against the previous
        // revision to the sign-split totals.
        for (Object[] row : (List<Object[]>)query.list()) {
            Long productTypeId = (Long)row[0];
            BigDecimal previousInventoryRevisionQuantity = (BigDecimal)row[1];
            InventoryDifference difference = differenceMap.get(productTypeId);
            
            // Every id comes from the counted ids, and calculateBasicDifferences creates a row for
            // each counted id it finds; an id without a row stops the whole calculation with a
            // RuntimeException.
            if (difference == null) {
                throw new RuntimeException("This should not happen. ProductType.id = " + productTypeId);
            }
            
            difference.previousInventoryRevisionQuantity = previousInventoryRevisionQuantity;
            
            // A zero difference to the previous revision comes back as null from the row, so it is
            // skipped and adds to neither total.
            Money salesValueOfDifference = difference.getTotalSalesValueOfDifferenceToPreviousInventoryRevision();
                        
            if (salesValueOfDifference != null) {
                if (salesValueOfDifference.isNegative()) {
                    totalNegativeSalesValueOfDifference = salesValueOfDifference.add(totalNegativeSalesValueOfDifference);
                } else {
                    totalPositiveSalesValueOfDifference = salesValueOfDifference.add(totalPositiveSalesValueOfDifference);
                }
            }
            
            // Same sign split for the purchase value, which uses the unit inventory value in place
            // of the sales value.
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
     * Sum all changes made and items sold since previous inventory revisions (added to temporary table previously).
     * PackageType conversions are not calculated.
     */
    @SuppressWarnings("unchecked")
    private void sumAllChangesAndSalesSincePreviousInventoryRevision(Session session, Map<Long, InventoryDifference> differenceMap, Map<Long, BigDecimal> productTypeIdToInventoryRevisionQuantityMap, InventoryRevision inventoryRevision) {
        // Over events after each product's previous revision timestamp and before the current
        // revision, sums every event amount into the change, and separately takes the absolute
        // value of the sum of amounts that belong to a DispatchEvent order or carry a sales
        // interval. A null previous timestamp lets every earlier event count. For example, events
        // of -5 and -2 on sales and +10 from a delivery give a change of 3 and a sold amount of 7.
        Query query = session.createQuery(
                "SELECT ie.productType.id, \n" +
                "SUM(ie.amount),\n" +
                "ABS(SUM(CASE WHEN pe.class = DispatchEvent OR ie.salesInterval.id IS NOT NULL THEN ie.amount ELSE 0 END)), " +
                "tptpir.timestamp " +
                "FROM InventoryEvent ie, TempProductTypeToPreviousInventoryRevision tptpir LEFT JOIN ie.orderEvent pe " +
                "WHERE ie.productType.id = tptpir.productTypeId " +
                "AND ie.inventory = :inventory\n" +
                "AND ie.productType IN (" + StringUtils.build(productTypeIdToInventoryRevisionQuantityMap.keySet(), ",") + ")\n" +
                "AND ie.timestamp < :timestamp\n" +
                "AND (tptpir.timestamp IS NULL OR ie.timestamp > tptpir.timestamp) " +
                "GROUP BY ie.productType.id, tptpir.timestamp")
            .setParameter("timestamp", inventoryRevision.getTimestamp())
            .setParameter("inventory", inventoryRevision.getInventory());
        
        // Each row is one product type, since the grouping is by product id and its single
        // previous timestamp from the temporary table.
        for (Object[] row : (List<Object[]>)query.list()) {
            Long productTypeId = (Long)row[0];
            BigDecimal changesSincePreviousRevision = (BigDecimal)row[1];
            BigDecimal soldAmount = (BigDecimal)row[2];
            Date date = (Date)row[3];
                                    
            InventoryDifference difference = differenceMap.get(productTypeId);
            // soldAmount keeps its zero default when the sum is null, and the change is only
            // stored when a previous revision exists; with no previous revision the expected
            // quantity from it is null anyway, because no previous count is found.
            if (soldAmount != null) difference.soldAmount = soldAmount;
            if (date != null) difference.changesSincePreviousRevision = changesSincePreviousRevision;
        }
    }
    
    /**
     * Fills a temporary table holding, for each counted product, the latest earlier revision
     * timestamp of this inventory with a non-empty entry for one of its package types, taken only
     * while that package mapping was valid. The left joins with the IS NULL alternatives let a
     * mapping with no revision entries still produce a row with a null timestamp. A product whose
     * entries all belong to other inventories gets no row at all, because those joined rows are
     * filtered out instead of nulled. The table is dropped at commit, so this must run inside the
     * transaction opened by calculateInventoryDifferences.
     */
    private void createProductTypeToPreviousInventoryRevisionTimestampTable(Session session, Map<Long, BigDecimal> productTypeIdToInventoryRevisionQuantityMap, InventoryRevision inventoryRevision) {
        // timestamp of the directly preceding inventory revision per product type
        session.createSQLQuery("CREATE TEMPORARY TABLE temp_product_type_to_previous_inventory_revisions (product_type_id bigint, timestamp timestamp) ON COMMIT DROP").executeUpdate();
        session.createSQLQuery(
            "INSERT INTO temp_product_type_to_previous_inventory_revisions " +
            "SELECT pth.inventory_entry_product_type_id AS product_type_id,\n" + 
            "   MAX(ir.timestamp) AS timestamp\n" +
            "   FROM package_type_inventory_entry_product_types pth\n" +
            "   LEFT OUTER JOIN inventory_revision_entries ire ON pth.package_type_id =ire.product_type_id AND (ire.base_amount is not null OR ire.additional_amount IS NOT NULL) \n" +
            "   LEFT OUTER JOIN inventory_revisions ir ON ire.inventory_revision_id=ir.id\n" +
            "   WHERE (ir.timestamp IS NULL OR ir.timestamp <  :timestamp) " +
            "   AND (ir.timestamp IS NULL OR ir.timestamp BETWEEN coalesce(pth.from_date, '0001-1-1') AND coalesce(pth.to_date, '9999-1-1')) " +
            "   AND (ir.inventory_id IS NULL OR ir.inventory_id = :inventoryId) " +
            "   AND pth.inventory_entry_product_type_id IN (" + StringUtils.build(productTypeIdToInventoryRevisionQuantityMap.keySet(), ",") + ")\n" +
            "   GROUP BY pth.inventory_entry_product_type_id")
            .setParameter("timestamp", inventoryRevision.getTimestamp())
            .setParameter("inventoryId", inventoryRevision.getInventory().getId())
            .executeUpdate();
    }
    
    /**
     * Calculate simple and direct relations with items in inventory and previous assigned physical quantities for this item.
     */
    @SuppressWarnings("unchecked")
    private Map<Long, InventoryDifference> calculateBasicDifferences(Session session, Map<Long, BigDecimal> productTypeIdToInventoryRevisionQuantityMap, InventoryRevision inventoryRevision) {
        // Unit purchase values are taken per product at the revision timestamp; products without
        // one get null, and their purchase value columns stay empty.
        Map<Long,Money> unitValuesMap = inventoryRevision.getInventory().getUnitValues(productTypeIdToInventoryRevisionQuantityMap.keySet(), inventoryRevision.getTimestamp());
        
        // A copy of the counted ids; ids seen in the event query are removed, so what is left
        // after the loop are counted products with no events to compare against.
        HashSet<Long> productTypeIds = new HashSet<Long>(productTypeIdToInventoryRevisionQuantityMap.keySet());
        
        // Sums each counted product's event amounts before the revision, starting at its latest
        // earlier revision event. The subquery finds that event's timestamp, and revision events
        // are moved forward one microsecond so that event itself passes the strict ">" test while
        // ordinary events at the same instant do not. For example, with a revision event at 10:00,
        // that revision event and a sale at 11:00 count, but a plain event at exactly 10:00 does
        // not. Without any revision event the 1900-01-01 fallback lets all earlier events count.
        Query query = session.createQuery(
            "SELECT  ie.productType.id, ie.productType.name, ie.productType.salesValue, ie.productType.metric.code, SUM(ie.amount), ie.productType.code, ie.productType.barcode, tt\n" +
            "FROM InventoryEvent ie\n" +
            "LEFT JOIN ie.productType.inputTaxType tt WHERE ie.inventory.id = :inventoryId\n" +
            "AND ie.productType IN (" + StringUtils.build(productTypeIdToInventoryRevisionQuantityMap.keySet(), ",") + ")\n" +
            "AND ie.timestamp < :timestamp\n" +
            // only events since the product type's last revision event, including that revision event
            "AND (CASE WHEN ie.inventoryRevision.id IS NULL THEN ie.timestamp ELSE date_add(ie.timestamp, '1 microsecond') END) > (\n" +
            "    SELECT COALESCE(MAX(ie1.timestamp),'1900-01-01')\n" +
            "    FROM InventoryEventTable ie1\n" +
            "    WHERE ie1.inventory.id = :inventoryId " +
            "    AND ie1.productType.id = ie.productType.id\n" +
            "    AND ie1.timestamp < :timestamp\n" +
            "    AND ie1.inventoryRevision.id IS NOT NULL)\n" +
            "GROUP BY  ie.productType.id, ie.productType.name, ie.productType.salesValue, ie.productType.metric.code, ie.productType.code, ie.productType.barcode, tt"
        )
        .setParameter("timestamp", inventoryRevision.getTimestamp())
        .setParameter("inventoryId", inventoryRevision.getInventory().getId());
        
        // loop through all product types in a inventory and calculate difference to revise counted quantity
        Map<Long, InventoryDifference> differenceMap = new HashMap<Long, InventoryDifference>();
        // iterate() is used, so each row's TaxType may be loaded on its own as the iterator
        // advances.
        Iterator iter = query.iterate();
        while (iter.hasNext()) {
            Object[] row = (Object[])iter.next();
            Long productTypeId = (Long)row[0];
            String productTypeName = (String)row[1];
            Money productTypeSalesValue = (Money)row[2];
            String productTypeMetricCode = (String)row[3];
            BigDecimal expectedQuantity = (BigDecimal)row[4];
            String code = (String)row[5];
            String barcode = (String)row[6];
            TaxType inputTaxType = (TaxType)row[7];
            
            // The counted quantity from this revision, already converted from packages into
            // product units.
            BigDecimal revisedAmount = productTypeIdToInventoryRevisionQuantityMap.get(productTypeId);
            // Marks this counted product as having events, so the follow-up query below skips it.
            productTypeIds.remove(productTypeId);
            
            // The summed event amount becomes the expected quantity, which InventoryDifference
            // compares with the counted one.
            InventoryDifference inventoryDifference = new InventoryDifference(productTypeId, productTypeName, productTypeMetricCode, productTypeSalesValue, expectedQuantity, revisedAmount, unitValuesMap.get(productTypeId), code, barcode, inputTaxType);
            differenceMap.put(productTypeId, inventoryDifference);
            
            // A row whose difference is zero or has no sales value returns null and adds to
            // neither total.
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
                } 
                else {
                    totalPositiveInventoryValue = inventoryValue.add(totalPositiveInventoryValue);
                }
            }
            
            // A non-null input tax value means a non-null purchase value, so the value passed on
            // below is never null here.
            Money inputTaxValue = inventoryDifference.getInputTaxValue();
            
            if (inputTaxValue != null) {
                TaxType taxType = inventoryDifference.getInputTaxType();
                
                // The sign of the tax value picks the map, but the net purchase value is what gets
                // added, so each NetTaxLine holds a net base from which it later derives the tax.
                if (inputTaxValue.isNegative()) {
                    addToTotalTaxAmount(inventoryValue, taxType, totalNegativeTaxAmounts);
                }
                else {
                    addToTotalTaxAmount(inventoryValue, taxType, totalPositiveTaxAmounts);
                }
            }
        }
        
        // Counted products with no events still get a row, with a null expected quantity; their
        // difference is therefore null and they add nothing to any total.
        if (!productTypeIds.isEmpty()) {
            // Loads only the display fields, since these products have no event sums.
            Query productTypeQuery = session.createQuery("SELECT pt.id, pt.name, pt.salesValue, pt.metric.code, pt.code, pt.barcode, itt FROM ProductType pt LEFT JOIN pt.inputTaxType itt WHERE pt.id IN (" + StringUtils.build(productTypeIds, ", ") + ")");
            Iterator productTypeIterator = productTypeQuery.iterate();
            while (productTypeIterator.hasNext()) {
                Object[] row = (Object[])productTypeIterator.next();
                Long productTypeId = (Long)row[0];
                String productTypeName = (String)row[1];
                Money productTypeSalesValue = (Money)row[2];
                String productTypeMetricCode = (String)row[3];
                String code = (String)row[4];
                String barcode = (String)row[5];
                TaxType inputTaxType = (TaxType)row[6];
                
                // The expected quantity argument is null, which makes every difference-based value
                // of this row null.
                InventoryDifference inventoryDifference = new InventoryDifference(productTypeId, productTypeName, productTypeMetricCode, productTypeSalesValue, null, productTypeIdToInventoryRevisionQuantityMap.get(productTypeId), unitValuesMap.get(productTypeId), code, barcode, inputTaxType);
                differenceMap.put(productTypeId, inventoryDifference);
            }
        }
        return differenceMap;
    }
    
    /**
     * Starts a line with this value for a tax type seen for the first time and adds to the
     * existing line otherwise. Rows without an input tax type are stored under a null key, which
     * getTaxDifferences never looks up because it walks the loaded tax types.
     */
    private void addToTotalTaxAmount(Money inventoryValue, TaxType taxType, Map<TaxType, NetTaxLine> taxAmountMap) {
        if (!taxAmountMap.containsKey(taxType)) {
            taxAmountMap.put(taxType, new NetTaxLine(taxType, inventoryValue));
        } else {
            taxAmountMap.get(taxType).add(inventoryValue);
        }
    }
    

    /**
     * Turns this revision's counted package entries into product quantities, as base amount times
     * mapping quantity plus additional amount; entries with both amounts null are ignored. Only
     * mappings valid on the revision date are used, and several package types mapped to one
     * product are added together; for example, 2 crates with quantity 24 plus 5 single units give
     * 53.
     */
    @SuppressWarnings("unchecked")
    private Map<Long, BigDecimal> getProductTypeIdToInventoryRevisionQuantityMap(Session session, InventoryRevision inventoryRevision) {
        List<Object[]> list = session.createQuery(
                "SELECT pth.inventoryEntryProductType.id, " +
                "SUM(coalesce(ire.baseQuantityAmount, 0) * pth.quantity + coalesce(ire.additionalQuantityAmount, 0)) " +
                "FROM InventoryRevisionEntry ire, PackageTypeToInventoryEntryProductTypeMapping pth " +
                "WHERE ire.productType = pth.packageType " +
                "AND ire.inventoryRevision = :inventoryRevision " +
                "AND NOT (ire.baseQuantityAmount IS NULL AND ire.additionalQuantityAmount IS NULL) " +
                "AND :timestamp BETWEEN coalesce(pth.dateInterval.fromDate, '1900-1-1') AND coalesce(pth.dateInterval.toDate, '9999-1-1') " +
                "GROUP BY pth.inventoryEntryProductType.id")
            .setParameter("inventoryRevision", inventoryRevision)
            .setParameter("timestamp", inventoryRevision.getTimestamp())
            .list();
                   
        // The keys of this map are the only products the later queries look at.
        Map<Long, BigDecimal> map = new HashMap<Long, BigDecimal>();
        for (Object[] row : list) {
            map.put((Long)row[0], (BigDecimal)row[1]);
        }
        
        return map;
    }

    /**
     * Copies the base list into an ArrayList because Arrays.asList gives a fixed-size list, then
     * adds three hidden, summable columns for each purchasing tax type: delta base, deficiency
     * base and deficiency tax. The internal report skips them and so needs no database session.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders(InventoryDifferenceReportType inventoryDifferenceReportType) {
        List<TableColumnProvider> columnProviders = new ArrayList<TableColumnProvider>(getTableColumnProviders2(inventoryDifferenceReportType));
        
        if (!inventoryDifferenceReportType.equals(InventoryDifferenceReportType.RESTAURANT_INTERNAL)) {
            Session session = HibernateUtils.createSession();
            
            try {
                for (TaxType taxType : TaxTypeDAO.getInstance(session).findPurchasing()) {
                    // Column names are built from the tax code, so each tax type gets its own
                    // column names.
                    columnProviders.add(new ByTaxTypeColumnProvider(taxType.getCode() + "DeltaTaxBase", I18n.i18n("InventoryDifferencesEntriesForm.DeltaBaseTax", "Delta tax base {0}", new Object[] {taxType.toLocalizedString()}), Money.class, taxType, TaxTypeColumnProviderDataType.DELTA_BASE).makeSummable().makeInvisibleByDefault());
                    columnProviders.add(new ByTaxTypeColumnProvider(taxType.getCode() + "DeltaDeficiencyBase", I18n.i18n("InventoryDifferencesEntriesForm.DeltaDeficiencyBase", "Delta deficiency {0} base", new Object[] {taxType.toLocalizedString()}), Money.class, taxType, TaxTypeColumnProviderDataType.DELTA_DEFICIENCY_BASE).makeSummable().makeInvisibleByDefault());
                    columnProviders.add(new ByTaxTypeColumnProvider(taxType.getCode() + "DeltaDecifiencyTax", I18n.i18n("InventoryDifferencesEntriesForm.DeltaDeficiencyTax", "Delta deficiency {0} tax", new Object[] {taxType.toLocalizedString()}), Money.class, taxType, TaxTypeColumnProviderDataType.DELTA_DEFICIENCY_TAX).makeSummable().makeInvisibleByDefault());
                }
            } finally {
                session.close();
            }
        }
        
        return columnProviders;
    }
    
    /**
     * Builds the column set for the report type. Entries are null where a column does not apply to
     * that type. Official and store reports show expected quantity, difference, surplus,
     * deficiency and purchase values; official adds input tax columns; internal shows the
     * previous-revision, sold and used columns; store adds the sales price difference. Only the
     * product type name column has a default ascending sort.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders2(InventoryDifferenceReportType inventoryDifferenceReportType) {
        boolean internal = (inventoryDifferenceReportType == InventoryDifferenceReportType.RESTAURANT_INTERNAL);
        boolean official = (inventoryDifferenceReportType == InventoryDifferenceReportType.RESTAURANT_OFFICIAL);
        boolean store = (inventoryDifferenceReportType == InventoryDifferenceReportType.STORE);
        
        return Arrays.asList(
            new PropertyPathTableColumnProvider("productTypeName", I18n.i18n("InventoryDifferencesEntriesForm.ProductTypeColumn", "Product type"), String.class, "productTypeName", SortOrder.ASCENDING),
            new PropertyPathTableColumnProvider("barcode", I18n.i18n("InventoryDifferencesEntriesForm.BarcodeColumn", "Barcode"), String.class, "barcode", store),
            new PropertyPathTableColumnProvider("code", I18n.i18n("InventoryDifferencesEntriesForm.CodeColumn", "Code"), String.class, "code", store),
            new PropertyPathTableColumnProvider("metric", I18n.i18n("InventoryDifferencesEntriesForm.MetricColumn", "Metric"), String.class, "productTypeMetricCode"),
            new PropertyPathTableColumnProvider("actualQuantity", I18n.i18n("InventoryDifferencesEntriesForm.ActualQuantityColumn", "Actual Quantity"), BigDecimal.class, "actualQuantity"),
            (!official && !store) ? null : new PropertyPathTableColumnProvider("expectedQuantity", I18n.i18n("InventoryDifferencesEntriesForm.ExpectedQuantityColumn", "Expected Quantity"), BigDecimal.class, "expectedQuantity"),
            (!official && !store) ? null : new PropertyPathTableColumnProvider("quantityDifference", I18n.i18n("InventoryDifferencesEntriesForm.DifferenceColumn", "Difference"), BigDecimal.class, "difference"),
            (!official && !store) ? null : new PropertyPathTableColumnProvider("surplus", I18n.i18n("InventoryDifferencesEntriesForm.SurplusColumn", "Surplus"), BigDecimal.class, "surplus"),
            (!official && !store) ? null : new PropertyPathTableColumnProvider("deficiency", I18n.i18n("InventoryDifferencesEntriesForm.DeficiencyColumn", "Deficiency"), BigDecimal.class, "deficiency"),
            (!official && !store) ? null : new PropertyPathTableColumnProvider("unitValue", I18n.i18n("InventoryDifferencesEntriesForm.PurchaseUnitValueColumn", "Purchase unit value"), Money.class, "unitInventoryValue"),
            (!official && !store) ? null : new PropertyPathTableColumnProvider("totalValue", I18n.i18n("InventoryDifferencesEntriesForm.PurchaseValueColumn", "Purchase value"), Money.class, "totalInventoryValue"),
            official ? new PropertyPathTableColumnProvider("inputTaxType", I18n.i18n("InventoryDifferencesEntriesForm.InputTaxTypeColumn", "Input tax"), BigDecimal.class, "inputTaxType.percentage", new PercentageRenderer(2, 2)) : null,
            official ? new PropertyPathTableColumnProvider("inputTaxValue", I18n.i18n("InventoryDifferencesEntriesForm.TaxValueColumn", "Tax value"), Money.class, "inputTaxValue") : null,
            internal ? new PropertyPathTableColumnProvider("expectedQuantityAccordingToPreviousInventoryRevision", I18n.i18n("InventoryDifferencesEntriesForm.ExpectedQuantityAccordingToPreviousInventoryRevision", "Expected quantity according to previous revision"), BigDecimal.class, "expectedQuantityAccordingToPreviousInventoryRevision") : null,
            internal ? new PropertyPathTableColumnProvider("quantityDifferenceToPreviousInventoryRevision", I18n.i18n("InventoryDifferencesEntriesForm.DifferenceToPreviousInventoryRevisionColumn", "Difference to previous revision"), BigDecimal.class, "differenceToPreviousInventoryRevision", new MgTableCellRenderer(true)) : null,
            internal ? new PropertyPathTableColumnProvider("totalSalesValueToPreviousInventoryRevision", I18n.i18n("InventoryDifferencesEntriesForm.TotalSalesValueToPreviousInventoryRevisionColumn", "Sales unit value to previous revision"), Money.class, "totalSalesValueToPreviousInventoryRevision", new MgTableCellRenderer(true)) : null,
            internal ? new PropertyPathTableColumnProvider("soldAmount", I18n.i18n("InventoryDifferencesEntriesForm.SoldAmountColumn", "Sold amount"), BigDecimal.class, "soldAmount") : null,
            internal ? new PropertyPathTableColumnProvider("usedAmount", I18n.i18n("InventoryDifferencesEntriesForm.UsedAmountColumn", "Used amount"), BigDecimal.class, "usedAmount") : null,
            internal ? new PropertyPathTableColumnProvider("soldToUsedRatio", I18n.i18n("InventoryDifferencesEntriesForm.SoldToUsedRatioColumn", "Sold/Used"), BigDecimal.class, "soldToUsedRatio", new PercentageRenderer(2, 2)) : null,
            store ? new PropertyPathTableColumnProvider("salesPriceDifferenceCost", I18n.i18n("InventoryDifferencesEntriesForm.PriceColumn", "Sales price difference"), Money.class, "salesPriceDifferenceCost") : null
            );
    }

    /**
     * No edit form: rows are computed and cannot be edited.
     */
    @Override
    protected AbstractEditForm<InventoryDifference> createEditForm() {
        return null;
    }

    public Money getTotalPositiveSalesValue() {
        return totalPositiveSalesValue;
    }

    public Money getTotalNegativeSalesValue() {
        return totalNegativeSalesValue;
    }

    public Money getTotalPositiveInventoryValue() {
        return totalPositiveInventoryValue;
    }

    public Money getTotalNegativeInventoryValue() {
        return totalNegativeInventoryValue;
    }

    public Money getTotalNegativeSalesValueOfDifference() {
        return totalNegativeSalesValueOfDifference;
    }

    public void setTotalNegativeSalesValueOfDifference(
            Money totalNegativeSalesValueOfDifference) {
        this.totalNegativeSalesValueOfDifference = totalNegativeSalesValueOfDifference;
    }

    public Money getTotalPositiveSalesValueOfDifference() {
        return totalPositiveSalesValueOfDifference;
    }

    public void setTotalPositiveSalesValueOfDifference(
            Money totalPositiveSalesValueOfDifference) {
        this.totalPositiveSalesValueOfDifference = totalPositiveSalesValueOfDifference;
    }

    public Money getTotalNegativeInventoryValueOfDifference() {
        return totalNegativeInventoryValueOfDifference;
    }

    public void setTotalNegativeInventoryValueOfDifference(
            Money totalNegativeInventoryValueOfDifference) {
        this.totalNegativeInventoryValueOfDifference = totalNegativeInventoryValueOfDifference;
    }

    public Money getTotalPositiveInventoryValueOfDifference() {
        return totalPositiveInventoryValueOfDifference;
    }

    public void setTotalPositiveInventoryValueOfDifference(
            Money totalPositiveInventoryValueOfDifference) {
        this.totalPositiveInventoryValueOfDifference = totalPositiveInventoryValueOfDifference;
    }
    
    /**
     * Returns the live map from the last calculation, which the next calculation replaces.
     */
    public Map<TaxType, NetTaxLine> getTotalNegativeTaxAmounts() {
        return totalNegativeTaxAmounts;
    }
    
    public Map<TaxType, NetTaxLine> getTotalPositiveTaxAmounts() {
        return totalPositiveTaxAmounts;
    }
    
    /**
     * One table row per counted product. The class is inner, not static, so
     * getSalesPriceDifferenceCost can call the outer getPriceList. The outer queries write
     * previousInventoryRevisionQuantity, changesSincePreviousRevision and soldAmount directly
     * after construction.
     */
    public class InventoryDifference {
        private long productTypeId;
        private String productTypeName;
        private String productTypeMetricCode;
        private Money productTypeSalesValue;
        /**
         * Null when the product had no events in the counted period, which makes every difference
         * value null.
         */
        private BigDecimal expectedQuantity;
        private BigDecimal actualQuantity;
        /**
         * Zero until the sales query returns a sum for this product.
         */
        private BigDecimal soldAmount = BigDecimal.ZERO;
        private Money unitValue;
        /**
         * Null when no count for this product was found at a previous revision.
         */
        private BigDecimal previousInventoryRevisionQuantity;
        private BigDecimal changesSincePreviousRevision;
        private String code;
        private String barcode;
        private TaxType inputTaxType;
        
        public InventoryDifference(long productTypeId, String productTypeName, String productTypeMetricCode, Money productTypeSalesValue, BigDecimal expectedQuantity, BigDecimal actualQuantity, Money unitValue, String code, String barcode, TaxType inputTaxType) {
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
         * Counted minus expected, for example 8 counted and 10 expected give -2. A zero result is
         * returned as null, so balanced rows show an empty cell and add to no total.
         */
        public BigDecimal getDifference() {
            if (expectedQuantity == null || actualQuantity == null) {
                return null;
            }
            BigDecimal difference = actualQuantity.subtract(expectedQuantity);
            return difference.compareTo(BigDecimal.ZERO) == 0 ? null : difference;
        }
        
        public BigDecimal getSurplus() {
            // Only a positive difference counts as surplus; any other case, null included, gives
            // zero, not null.
            return (getDifference() == null || getDifference().compareTo(BigDecimal.ZERO) <= 0) ? BigDecimal.ZERO : getDifference();
        }

        public BigDecimal getDeficiency() {
            // Keeps the negative sign, so a difference of -2 gives a deficiency of -2; any other
            // case gives zero.
            return (getDifference() == null || getDifference().compareTo(BigDecimal.ZERO) >= 0) ? BigDecimal.ZERO : getDifference();
        }
        
        /**
         * Counted minus the quantity predicted from the previous revision; for example, previous
         * count 20 and changes -7 predict 13, and 12 counted gives -1. A zero result is returned
         * as null, like getDifference.
         */
        public BigDecimal getDifferenceToPreviousInventoryRevision() {
            if (actualQuantity == null) return null;
            
            BigDecimal expectedQuantityAccordingToPreviousInventoryRevision = getExpectedQuantityAccordingToPreviousInventoryRevision();
            
            if (expectedQuantityAccordingToPreviousInventoryRevision == null) return null;
            
            BigDecimal difference = actualQuantity.subtract(expectedQuantityAccordingToPreviousInventoryRevision);
            
            return difference.compareTo(BigDecimal.ZERO) == 0 ? null : difference;
        }
        
        public BigDecimal getExpectedQuantityAccordingToPreviousInventoryRevision() {
            return previousInventoryRevisionQuantity == null ? null :
                previousInventoryRevisionQuantity.add(changesSincePreviousRevision == null ? BigDecimal.ZERO : changesSincePreviousRevision);
        }
        
        public Money getUnitInventoryValue() {
            // Rounded for display; the totals below multiply the unrounded unit value and round
            // only the product.
            return unitValue == null ? null : unitValue.round();
        }
        
        public Money getTotalInventoryValue() {
            // Unit purchase value times the difference, rounded; for example, 1.50 times -2 gives
            // -3.00.
            return (unitValue == null || getDifference() == null) ? null : unitValue.multiply(getDifference()).round();
        }

        public Money getTotalSalesValue() {
            // Sales value per unit times the difference, rounded; null whenever the difference is
            // zero or unknown.
            return (productTypeSalesValue == null || getDifference() == null) ? null : productTypeSalesValue.multiply(getDifference()).round();
        }
        
        public Money getTotalInventoryValueOfDifferenceToPreviousInventoryRevision() {
            // Same calculation as getTotalInventoryValue, but against the difference to the
            // previous revision.
            return (unitValue == null || getDifferenceToPreviousInventoryRevision() == null) ? null : unitValue.multiply(getDifferenceToPreviousInventoryRevision()).round();
        }
        
        public Money getTotalSalesValueOfDifferenceToPreviousInventoryRevision() {
            return (getDifferenceToPreviousInventoryRevision() == null || productTypeSalesValue == null) ? null :
                productTypeSalesValue.multiply(getDifferenceToPreviousInventoryRevision()).round();
        }
        
        /**
         * Computes the same value as getTotalSalesValueOfDifferenceToPreviousInventoryRevision and
         * backs the internal report's column of that name.
         */
        public Money getTotalSalesValueToPreviousInventoryRevision() {
            return (productTypeSalesValue == null || getDifferenceToPreviousInventoryRevision() == null) ? null :
                productTypeSalesValue.multiply(getDifferenceToPreviousInventoryRevision()).round();
        }
        
        public BigDecimal getSoldAmount() {
            return soldAmount;
        }

        /**
         * Sold amount minus the difference to the previous revision; for example, 15 sold and -1
         * difference give 16 used. A missing difference counts as zero.
         */
        public BigDecimal getUsedAmount() {
            BigDecimal differenceToPreviousInventoryRevision = getDifferenceToPreviousInventoryRevision();
            if (soldAmount == null) return differenceToPreviousInventoryRevision;
            return soldAmount.subtract(differenceToPreviousInventoryRevision == null ? BigDecimal.ZERO : differenceToPreviousInventoryRevision);
        }

        /**
         * Percent by which sales differ from usage: sold divided by used to four significant
         * digits, minus one, times 100. For example, 15 sold over 16 used gives 0.9375, then
         * -0.0625, then -6.25. A used amount that is zero, null or negative gives null.
         */
        public BigDecimal getSoldToUsedRatio() {
            BigDecimal usedAmount = (getUsedAmount() == null || getUsedAmount().compareTo(BigDecimal.ZERO) == 0) ? null : getUsedAmount();
            return soldAmount == null || usedAmount == null || usedAmount.compareTo(BigDecimal.ZERO) < 0 ? null :
                soldAmount
                .divide(usedAmount, new MathContext(4))
                .subtract(BigDecimal.ONE)
                .multiply(new BigDecimal(100));
        }

        public String getCode() {
            return code;
        }

        public String getBarcode() {
            return barcode;
        }

        /**
         * Opens its own session on every call, and the store table asks for this value for each
         * cell it draws. It multiplies the gross price of the product's first catalog product in
         * the current price list by the quantity difference, without rounding, and returns null
         * when any part is missing.
         */
        public Money getSalesPriceDifferenceCost() {
            Session session = HibernateUtils.createSession();

            try {
                ProductType productType = ProductTypeDAO.getInstance(session).findById(productTypeId, false);
                CatalogProduct catalogProduct = productType.getFirstCatalogProduct();
                if (catalogProduct == null) return null;
                return 
                    catalogProduct.getPrice(getPriceList()) != null &&
                    catalogProduct.getPrice(getPriceList()).getGrossPrice() != null &&
                    getDifference() != null ?
                    catalogProduct.getPrice(getPriceList()).getGrossPrice().multiply(getDifference()) : null;
            } finally {
                session.close();
            }
        }

        public TaxType getInputTaxType() {
            return inputTaxType;
        }
        
        /**
         * Purchase value times the tax type's math value; without a tax type the purchase value
         * itself is returned, so it is never null when the purchase value exists.
         */
        public Money getInputTaxValue() {
            if (getTotalInventoryValue() == null) return null;
            if (getInputTaxType() == null) return getTotalInventoryValue();
            return getTotalInventoryValue().multiply(getInputTaxType().getMathValue());
        }
        
        /**
         * Returns the tax value only when the given type equals the row's own; taxType must be
         * non-null because equals is called on it.
         */
        public Money getInputTaxValue(TaxType taxType) {
            return getInputTaxType() != null && taxType.equals(getInputTaxType()) ? getInputTaxValue() : null;
        }
        
        /**
         * Gives the purchase value only to the column of the row's own tax type, so each per-tax
         * column sums only its own rows.
         */
        public Money getTotalInventoryValue(TaxType taxType) {
            return getInputTaxType() != null && taxType.equals(getInputTaxType()) ? getTotalInventoryValue() : null;
        }
        
        /**
         * Only negative purchase values count, so a row with a surplus shows nothing in the
         * deficiency columns.
         */
        public Money getTotalInventoryDeficiencyValue(TaxType taxType) {
            return getTotalInventoryValue() != null && getTotalInventoryValue().isNegative() ? getTotalInventoryValue(taxType) : null;
        }
        
    }
    
    /**
     * Holds the running net base for one tax type. The tax amount is derived when it is read: for
     * example, if convertToGross turns a net of 100.00 into 122.00, the tax is 22.00.
     */
    public class NetTaxLine {
        private TaxType taxType;
        private Money netTotal;
        
        public NetTaxLine(TaxType taxType, Money netTotal) {
            this.taxType = taxType;
            this.netTotal = netTotal;
        }
        
        public Money getTaxTotal() {
            // With no net amount added yet, the tax reads as zero.
            if (netTotal == null) return new Money(BigDecimal.ZERO);
            return PriceUtils.convertToGross(netTotal, this.taxType).subtract(netTotal).round();
        }
        
        public Money getNetTotal() {
            // A null net total reads as zero so formatTotalField always gets a value for an
            // existing line.
            return ObjectUtils.coalesce(netTotal, new Money(BigDecimal.ZERO));
        }
        
        public void add(Money net) {
            // The first value replaces the null total; later values are added to it.
            this.netTotal = this.netTotal == null ? net : this.netTotal.add(net);
        }
    }
    
    /**
     * A hidden column bound to one tax type; its data type selects which InventoryDifference value
     * the column reads.
     */
    private static class ByTaxTypeColumnProvider extends AbstractTableColumnProvider {
        private TaxType taxType;
        private TaxTypeColumnProviderDataType type;
        
        public ByTaxTypeColumnProvider(String name, String title, Class dataClass, @NotNull TaxType taxType, @NotNull TaxTypeColumnProviderDataType type) {
            super(name, title, dataClass);
            this.taxType = taxType;
            this.type = type;
        }

        @Override
        public Object getData(int rowIndex, Object object) {
            switch(this.type) {
                case DELTA_BASE:
                    return ((InventoryDifference)object).getTotalInventoryValue(this.taxType);
                case DELTA_DEFICIENCY_BASE:
                    return ((InventoryDifference)object).getTotalInventoryDeficiencyValue(this.taxType);
                case DELTA_DEFICIENCY_TAX:
                    // Tax is only shown for deficiency rows of this tax type; the check uses the
                    // deficiency value, while the tax itself comes from getInputTaxValue.
                    return ((InventoryDifference)object).getTotalInventoryDeficiencyValue(this.taxType) == null ? null : ((InventoryDifference)object).getInputTaxValue(this.taxType);
                default:
                    // Reached only if a new constant is added to the enum without a case here.
                    throw new IllegalArgumentException("TaxTypeColumnProviderDataType " + type + " not supported.");
            }
        }

    }
    
    /**
     * The three per-tax column kinds added for non-internal reports.
     */
    private enum TaxTypeColumnProviderDataType {
        DELTA_BASE,
        DELTA_DEFICIENCY_BASE,
        DELTA_DEFICIENCY_TAX;
    }
}
