/*
 * Loads the sales intervals that overlap an export date range, keeps them in a field for
 * subclasses, and resolves tax type ids with a fallback to a zero-percentage type. A subclass
 * calls initSalesIntervalsAndAdaptFromDate before reading getSalesIntervals, because the field is
 * assigned only there.
 */
package si.quasara.blagajna.common.util.export;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;

public abstract class ExportAdvantikDocumentDataSource extends ExportDocumentDataSource {

  /**
   * Starts empty and is replaced only when timestamps are adapted to sale intervals, so with that
   * option off it keeps whatever list an earlier call loaded.
   */
  private List<SalesInterval> salesIntervals = new ArrayList<>();

  public ExportAdvantikDocumentDataSource(Session session) {
    super(session);
  }

  /**
   * Returns the begin timestamp of the earliest overlapping interval, or null when the list is
   * empty. When the last interval finishes after the requested end, a widened interval is built to
   * format the message sent to the handler.
   */
  protected Date initSalesIntervalsAndAdaptFromDate(DateTimeInterval dateInterval, ExportDataSourceMessageHandler messageHandler) {
    if (isAdaptTimestampsToSaleIntervals()) {
      salesIntervals = getSalesIntervals(dateInterval);
    }
    Date adaptedFromDate = null;
    if (!salesIntervals.isEmpty()) {
      SalesInterval lastInterval = salesIntervals.get(salesIntervals.size() - 1);
      Date adaptedToDate = lastInterval == null ? null : lastInterval.getFinishTimestamp();
      SalesInterval firstInterval = salesIntervals.get(0);
      adaptedFromDate = firstInterval == null ? null : firstInterval.getBeginTimestamp();
      if (adaptedToDate != null) {
        if (adaptedToDate.after(dateInterval.getToDate())) {
          dateInterval = new DateTimeInterval(dateInterval.getFromDate(), adaptedToDate);
          messageHandler.handleMessage(I18n.i18n("ExportMainForm.DateIntervalAdapted", "Date interval is adapted to {0}",
            I18n.i18n(dateInterval, DateFormatKey.SHORT_DATETIME_ZEROPAD)));
        }
      }
    }
    return adaptedFromDate;
  }

  @SuppressWarnings("unchecked")
  private List<SalesInterval> getSalesIntervals(DateTimeInterval dateInterval) {
    Query salesIntervalsQuery = getSession().createQuery("FROM SalesInterval si " +
      "WHERE (si.dateInterval.fromDate BETWEEN :startDate AND :endDate OR \n " +
      " si.dateInterval.toDate BETWEEN :startDate AND :endDate OR \n " +
      " (si.dateInterval.fromDate < :startDate AND si.dateInterval.toDate IS NULL)) " +
      (restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT) ? " AND si.organizationUnit IN (:orgUnits)" : "") +
      "ORDER BY si.dateInterval.fromDate");
    salesIntervalsQuery.setParameter("startDate", dateInterval.getFromDate());
    salesIntervalsQuery.setParameter("endDate", dateInterval.getToDate());
    if (restrictions.containsKey(ExportDataSourceRestriction.ORGANIZATION_UNIT)) {
      salesIntervalsQuery.setParameterList("orgUnits", restrictions.get(ExportDataSourceRestriction.ORGANIZATION_UNIT));
    }
    return salesIntervalsQuery.list();
  }

  /**
   * A null id means the line has no tax type; it falls back to the zero-percentage type, and the
   * export stops with a user message when none is defined.
   */
  protected TaxType getTaxType(TaxType zeroTaxType, Long taxTypeId) {
    if (taxTypeId == null) {
      if (zeroTaxType == null) {
        throw new UserException(I18n.i18n("ExportAdvantikInvoiceDataSource.InsertZeroPercentageSellingTaxType", "Insert zero percentage selling tax type!"));
      }
      return zeroTaxType;
    } else {
      return getTaxTypeMapper().get(taxTypeId);
    }
  }

  /**
   * Returns the field itself, so callers see the list set by the latest load.
   */
  public List<SalesInterval> getSalesIntervals() {
    return salesIntervals;
  }

}
