/*
 * Loads per-product stock figures for a date interval. It runs one HQL query that builds an
 * ExportStockSummary for each product type, holding the stock quantity and unit value at both ends
 * of the interval. The database functions get_inventory_amount and calculate_inventory_unit_value
 * compute those figures.
 */
package si.quasara.blagajna.common.util.export;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class ExportStockDataSource extends ExportDataSource {

  public ExportStockDataSource(Session session) {
    super(session);
  }

  public List<ExportStockSummary> list(DateTimeInterval dateInterval,
      ExportDataSourceMessageHandler messageHandler, ExportProcessedInvoicesCallback processedInvoicesCallback) {
    // Both database functions are evaluated twice per product type, once at :fromDate and once at
    // :toDate. Grouping by id and name yields one row per product type, and rows are sorted by
    // name.
    Query query = getSession()
        .createQuery("SELECT new si.quasara.blagajna.common.util.export.ExportStockSummary(pt.id, pt.name, \n" +
                         "SUM(get_inventory_amount(pt.id, :fromDate)), calculate_inventory_unit_value(pt.id, :fromDate, :currency), \n" +
                         "SUM(get_inventory_amount(pt.id, :toDate)), calculate_inventory_unit_value(pt.id, :toDate, :currency)) \n" +
                         "FROM ProductType pt\n" +
                         "GROUP BY pt.id, pt.name ORDER BY pt.name");
    // If either end of the interval is open (null), it is replaced with DateUtils.MIN_DATE or
    // DateUtils.MAX_DATE, so the query always receives concrete timestamps.
    query.setTimestamp("fromDate", ObjectUtils.coalesce(dateInterval.getFromDate(), DateUtils.MIN_DATE));
    query.setTimestamp("toDate", ObjectUtils.coalesce(dateInterval.getToDate(), DateUtils.MAX_DATE));
    // Unit values are calculated in the default Money currency, which is passed to the query as
    // its code.
    query.setParameter("currency", Money.getDefaultCurrency().getCode());

    // Every element is an ExportStockSummary built by the constructor expression in the SELECT
    // clause.
    return query.list();
  }

}
