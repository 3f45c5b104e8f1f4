/*
 * Builds a Jasper report of closed sales orders over one date interval, optionally limited to a
 * set of workstations. The constructor stores the filter and `getParameters` fills the header
 * values. `getDataSource` returns a data source whose constructor runs the HQL query from
 * `getIterator`, then hands each `SaleByGuestReportRow` to the report. A null or empty workstation
 * set means no workstation filter at all, both in the header text and in the query.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public class SaleByGuestReport extends AbstractReportData
{
  private DateTimeInterval dateInterval;
  private Set<Workstation> workstations;

  public SaleByGuestReport(DateTimeInterval dateInterval,
                           Set<Workstation> workstations)
  {
    super("/si/quasara/blagajna/sale/report/SaleByGuestReport.jasper",
          I18n.i18n("SaleByGuestReport.Title",
                    "Sale by guest report"));

    this.dateInterval = dateInterval;
    this.workstations = workstations;
  }

  @Override
  public Map<String, Object> getParameters()
  {
    Map<String, Object> parameters = new HashMap<String, Object>();

    parameters.put("printDate",
                   I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
    // A null or empty set prints the localized "all" label; otherwise the workstation names are
    // joined with newlines.
    parameters.put("workstations",
                   (workstations == null || workstations.isEmpty()) ?
                   I18n.i18n("SaleByGuestReport.AllWorkstations",
                             "All workstations") :
                   StringUtils.build(workstations, "\n", "\n", "name"));
    // `dateInterval` is dereferenced here, so it must be non-null or filling the report throws
    // `NullPointerException`.
    parameters.put("includedDateIntervals", dateInterval.toLocalizedString());
    parameters.put("organization",
                   Party.currentOrganizationUnit().getName());

    parameters.put("showIt", true);

    return parameters;
  }

  @Override
  public JasperReport getReport() throws JRException
  {
    return super.getReport();
  }

  @Override
  public JRDataSource getDataSource()
  {
    return new MyDataSource();
  }

  /**
   * The query runs when this data source is constructed, so each `getDataSource` call queries
   * anew. Rows are then pulled one at a time from Hibernate's `iterate()`, so the session from
   * `getSession()` has to stay open until `next()` returns false.
   */
  private class MyDataSource implements JRDataSource
  {
    private Iterator iterator;
    private SaleByGuestReportRow row;

    public MyDataSource()
    {
      iterator = getIterator(getSession(), dateInterval, workstations);
    }

    @Override
    public boolean next() throws JRException
    {
      if (iterator.hasNext())
      {
        row = (SaleByGuestReportRow) iterator.next();
        return true;
      }
      return false;
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException
    {
      // The report field name is passed to `ReflectionUtils` to read the matching getter value
      // from the current row. A field with no matching getter on `SaleByGuestReportRow` cannot be
      // served.
      return ReflectionUtils.getValueFromGetter(row, field.getName());
    }

  }

  /**
   * Grouping by `w.id`, `w.name` and `so.foreignGuests` yields one row per workstation per
   * distinct `foreignGuests` value. Each row holds the gross total, the order count, the guest sum
   * and the number of orders with `numberOfGuests <= 0`. For example, orders with 3, 0 and -1
   * guests give a guest sum of 2 and a count of 2. Rows are ordered by workstation name.
   */
  public static Iterator getIterator(Session session,
                                     DateTimeInterval dateInterval,
                                     Set<Workstation> workstations)
  {
    boolean showWorkstation = (workstations != null &&
                               !workstations.isEmpty());

    Query query = session.createQuery("SELECT new si.quasara.blagajna" +
                                      ".sale.gui" +
                                      ".SaleByGuestReportRow(" +
                                                "w.id, " +
                                                "w.name, " +
                                                "SUM(so.grossTotal.amount), " +
                                                "COUNT(so.id), " +
                                                "SUM(so.numberOfGuests), " +
                                                "SUM(CASE WHEN so" +
                                                ".numberOfGuests <= 0 " +
                                                "THEN 1 " +
                                                "ELSE 0 " +
                                                "END), " +
                                                "so" +
                                                ".foreignGuests) " +
                                      "FROM SalesOrder so " +
                                      "JOIN so.workstation w " +
                                      "WHERE so.status = 'CLOSED' " +
                                      DateTimeInterval.Hql
                                      .createDateIntervalCondition
                                      ("AND",
                                       dateInterval,
                                       "so.createdTimestamp") +
                                      " " +
                                      (showWorkstation ?
                                       " AND w IN (:workstations) " :
                                       "") +
                                      "GROUP BY w.id, " +
                                      "w.name, " +
                                      "so.foreignGuests " +
                                      "ORDER BY w.name");
    // Binds the parameters that `createDateIntervalCondition` wrote into the query text, so it
    // must be given the same interval.
    DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
    if (showWorkstation)
    {
      // Bound only when the `IN` clause was added, since Hibernate rejects a parameter name that
      // the query does not contain.
      query.setParameterList("workstations", workstations);
    }

    return query.iterate();
  }

}
