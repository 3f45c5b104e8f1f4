/*
 * Produces one stock summary per product type, with the inventory amount and unit value at the
 * start and at the end of the date interval, computed by database functions called from HQL,
 * ordered by product name.
 */
package si.quasara.blagajna.common.util.export;

import java.util.Date;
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

    @Override
    public List<ExportStockSummary> list(DateTimeInterval dateInterval, ExportDataSourceMessageHandler messageHandler,
            ProcessedDocumentsCallback processedInvoicesCallback) {

        Query query = getSession().createQuery("SELECT new si.quasara.blagajna.common.util.export.ExportStockSummary(pt.id, pt.name, \n"
                + "SUM(get_inventory_amount(pt.id, :fromDate)), calculate_inventory_unit_value(pt.id, :fromDate, :currency), \n"
                + "SUM(get_inventory_amount(pt.id, :toDate)), calculate_inventory_unit_value(pt.id, :toDate, :currency)) \n"
                + "FROM ProductType pt\n"
                + "GROUP BY pt.id, pt.name ORDER BY pt.name");

        // Open ends of the interval fall back to the minimum and maximum dates, so a missing from
        // date takes inventory from the earliest date and a missing to date up to the latest.
        query.setTimestamp("fromDate", (Date) ObjectUtils.coalesce(new Date[] { dateInterval.getFromDate(), DateUtils.MIN_DATE }));
        query.setTimestamp("toDate", (Date) ObjectUtils.coalesce(new Date[] { dateInterval.getToDate(), DateUtils.MAX_DATE }));
        // Unit values are computed in the default currency, passed as its code.
        query.setParameter("currency", Money.getDefaultCurrency().getCode());
        return query.list();
    }
}
