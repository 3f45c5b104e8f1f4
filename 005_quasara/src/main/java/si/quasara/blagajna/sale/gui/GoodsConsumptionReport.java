/*
 * Builds the goods consumption report. The constructors fix the chosen organization units or
 * inventories, the sorted date intervals and the grouping flags. getParameters fills the report
 * header, and getDataSource returns a new data source on each call. That data source runs one HQL
 * query built from the same flags. The query sums inventory event amounts and their inventory unit
 * value per product type, and can also group by organization unit, product type group or
 * inventory. Consumption is stored as negative amounts, so quantities and values are negated when
 * read out. The query text, its bound parameters and getFieldValue all depend on the flags, so
 * they must be changed together.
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

  /**
   * Sorted copy of the intervals passed in, so the caller's collection is not reordered and the
   * header lists intervals in their natural order.
   */
  private List<DateTimeInterval> dateIntervals;

  /**
   * True only when requested and the report groups by organization units; it switches on the org
   * unit columns, joins, filter and grouping in the query.
   */
  private boolean showOrgUnits;

  private boolean showProductTypeGroups;

  /** grouping by organization units or by inventories */
  private boolean isOrgUnitReport;

  /**
   * Always the opposite of isOrgUnitReport; kept as its own field so the query building and the
   * parameters read plainly.
   */
  private boolean isInventoryReport;

  public GoodsConsumptionReport(
          Collection<Party> organizationUnits, Collection<Inventory> inventories,
          DateTimeInterval dateInterval, boolean showOrgUnits, boolean showProductTypeGroups, boolean isOrgUnitReport) {

    // A single interval is wrapped in a one-element set, so both constructors share the
    // multi-interval path.
    this(organizationUnits, inventories, Collections.singleton(dateInterval), showOrgUnits, 
            showProductTypeGroups, isOrgUnitReport);
  }

  public GoodsConsumptionReport(
          Collection<Party> organizationUnits, Collection<Inventory> inventories,
          Collection<DateTimeInterval> dateIntervals, boolean showOrgUnits,
          boolean showProductTypeGroups, boolean isOrgUnitReport) {

    super("/si/quasara/blagajna/sale/report/GoodsConsumptionReport.jasper",
          I18n.i18n("GoodsConsumptionReport.WindowTitle", "Goods consumption report"),
          dateIntervals);

    this.organizationUnits = organizationUnits;
    this.inventories = inventories;
    this.dateIntervals = new ArrayList<>(dateIntervals);
    Collections.sort(this.dateIntervals);
    // Org unit columns are dropped in inventory grouping even if requested, so the inventory
    // grouping never also splits rows by organization unit.
    this.showOrgUnits = showOrgUnits && isOrgUnitReport;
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
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("organization", Party.currentOrganizationUnit().getName());
    parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
    parameters.put("allInventories", StringUtils.build(inventories, "\n", "\n", "name"));
    parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
    parameters.put("defaultCurrency", OrganizationUnitSettings.getInstance().getCurrency().toLocalizedString());
    parameters.put("showOrgUnits", showOrgUnits);
    // The inventory columns in the report follow the grouping choice, not a separate option.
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

  private class MyDataSource implements JRDataSource {

    private Iterator<Object[]> iterator;

    private Object[] row;

    /**
     * Read once when the data source is created and used for the query parameter and for every
     * Money value, so all amounts in one run share a currency.
     */
    private Currency currency = OrganizationUnitSettings.getInstance().getCurrency();

    /**
     * Columns that a flag switches off are filled with '' placeholders, so the row layout stays
     * fixed: 0 product id, 1 amount sum, 2 value sum, 3 metric, 4 name, 5-6 org unit, 7-8 group,
     * 9-10 inventory, 11 code. Events are valued at the order event time, else the stock update
     * time, else the end of the sales interval. That same expression also filters the events by
     * date.
     */
    public MyDataSource() {

      // consumption is stored as negative inventory event amounts
      Query consumptionQuery = getSession().createQuery(
              "SELECT pt.id, SUM(ie.amount), SUM(ie.amount * " +
                            "calculate_inventory_unit_value(pt.id, coalesce(pe.timestamp, si.stockUpdateTimestamp, si.dateInterval.toDate), :currency)) \n" +
              ", pt.metric, pt.name \n" + 
              (showOrgUnits ? ", coalesce(p.id, ou.id), coalesce(p.name, ou.name) " : ", '', '' ") +
              (showProductTypeGroups ? ", ptg.id, ptg.name " : ", '', '' \n") +
              (isInventoryReport ? ", inv.id, inv.name \n" : ", '', '' \n") +
              ", pt.code " + // show product type code also
              "FROM InventoryEvent ie \n" +
              (isOrgUnitReport ? "" : "JOIN ie.inventory inv \n") + // inventories are joined only when grouping by them
              "LEFT JOIN ie.orderEvent pe \n" +
              "LEFT JOIN pe.order o " +
              (showOrgUnits ? "LEFT JOIN o.vendorParty p \n" : "") +
              "LEFT JOIN ie.salesInterval si \n" +
              (showOrgUnits ? "LEFT JOIN si.organizationUnit ou \n" : "") +
              "JOIN ie.productType pt \n" +
              (showProductTypeGroups ? "LEFT OUTER JOIN pt.productTypeGroup ptg \n" : "") +
              "WHERE ie.inventoryRevision IS NULL \n" +
              // only events without an order event or with a dispatch event are counted
              "AND (pe.id IS NULL OR pe.class = DispatchEvent) \n" +
              (showOrgUnits ? "AND coalesce(p, ou) IN (:orgUnits) " : "") +
              (isInventoryReport ? "AND inv IN (:inventories) " : "") +
              DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "coalesce(pe.timestamp, si.stockUpdateTimestamp, si.dateInterval.toDate)") + " " +
              "GROUP BY " + (showOrgUnits ? "p.id, p.name, ou.id, ou.name, " : "") +
                      (showProductTypeGroups ? "ptg.id, ptg.name, " : "") +
                      (isInventoryReport ? "inv.id, inv.name, " : "") +
                      "pt.id , pt.name, pt.metric, pt.code \n" +
              "ORDER BY " + (showOrgUnits ? "p.name, " : "") +
                      (isInventoryReport ? "inv.id, inv.name, " : "") +
                      (showProductTypeGroups ? "ptg.name, " : "") + "pt.name");
      // Binds the parameters used by the date condition built from the same dateIntervals list, so
      // the two must stay in step.
      DateTimeInterval.Hql.setQueryParameters(consumptionQuery, dateIntervals);
      consumptionQuery.setParameter("currency", currency, Hibernate.custom(CurrencyUserType.class));
      // Parameter lists are bound only when their IN clause was added to the query text above; the
      // conditions here must match those used there.
      if (showOrgUnits) {
        consumptionQuery.setParameterList("orgUnits", organizationUnits);
      }
      if (isInventoryReport) {
        consumptionQuery.setParameterList("inventories", inventories);
      }
      // Rows are consumed one at a time through next().
      iterator = consumptionQuery.iterate();
    }

    @Override
    public boolean next() throws JRException {
      // Stores the current row for getFieldValue, which must not be called before the first
      // successful next().
      if (iterator.hasNext()) {
        row = iterator.next();
        return true;  
      }
      return false;
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
      if ("orgUnitId".equals(field.getName())) {
        return showOrgUnits ? row[5] : null;
      }
      if ("orgUnitName".equals(field.getName())) {
        return showOrgUnits ? row[6] : null;
      }
      if ("purchaseValue".equals(field.getName())) {
        // Summed values are negative for consumption, so negating gives a positive value. A null
        // sum yields null.
        return row[2] != null ? new Money((BigDecimal)row[2], currency).negate().round() : null;
      }
      if ("purchasePrice".equals(field.getName())) {
        BigDecimal quantityAmount = (BigDecimal)row[1]; 
        // Dividing the value sum by the amount sum cancels both minus signs. For example, -10.00
        // over -4 gives 2.500 at scale 3 before rounding. A zero or null amount yields null
        // instead of dividing.
        if (row[2] != null && quantityAmount != null && quantityAmount.compareTo(new BigDecimal(0)) != 0) {
          return new Money(((BigDecimal)row[2]).divide(quantityAmount, 3), currency).round();   
        } else return null;
      }
      if ("productTypeId".equals(field.getName())) {
        return row[0];  
      }
      if ("productTypeName".equals(field.getName())) {
        return row[4];
      }
      if ("productTypeCode".equals(field.getName())) {
        return row[11];
      }
      if ("quantity".equals(field.getName())) {
        // Negating turns consumed amounts positive, e.g. a summed -4 becomes 4 in the row's
        // metric.
        return new Quantity(((BigDecimal)row[1]).negate(), (Metric)row[3]);
      }
      if ("productTypeGroup".equals(field.getName())) {
        return showProductTypeGroups ? row[7] : null;
      }
      if ("productTypeGroupName".equals(field.getName())) {
        // Product types with no group come back with a null name from the left join and are shown
        // under a localized placeholder label.
        return showProductTypeGroups ? 
          (row[8] == null ? 
                  I18n.i18n("GoodsConsumptionReport.NoProductTypeGroup", "* no product type group") : row[8]) : null; 
      }
      if ("inventoryId".equals(field.getName())) {
        // Inventory columns hold real values only in inventory grouping; otherwise they are
        // placeholders, so null is returned.
        return isOrgUnitReport ? null : row[9];
      }
      if ("inventoryName".equals(field.getName())) {
        return isOrgUnitReport ? null : row[10];
      }

      // Any field name not handled above yields null.
      return null;
    }
  }
}
