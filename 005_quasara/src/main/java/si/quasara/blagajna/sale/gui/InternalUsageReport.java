/*
 * Builds the internal usage report from sales orders of the internal consumption type within one
 * date interval, limited to the chosen users as purchasers. getParameters fills the header,
 * including the date range and the user names. getDataSource runs one aggregate HQL query over
 * order lines. The query groups by purchaser, sales agent, product type and metric. Report fields
 * are read from each result row through a fixed name-to-column map.
 */
package si.quasara.blagajna.sale.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;

public class InternalUsageReport extends AbstractReportData {

  private List<User> users;
  private DateTimeInterval dateInterval;

  /**
   * Keys are report field names and values are column positions in the SELECT, so the order of
   * both must stay the same. userName reads the sales agent name column and purchaserName the
   * purchaser name column.
   */
  private static Map<String, Integer> FIELD_NAME_TO_COL_INDEX_MAP = new HashMap<>();
  static {
    FIELD_NAME_TO_COL_INDEX_MAP.put("userName", 0);
    FIELD_NAME_TO_COL_INDEX_MAP.put("purchaserName", 1);
    FIELD_NAME_TO_COL_INDEX_MAP.put("productTypeName", 2);
    FIELD_NAME_TO_COL_INDEX_MAP.put("metric", 3);
    FIELD_NAME_TO_COL_INDEX_MAP.put("amount", 4);
    FIELD_NAME_TO_COL_INDEX_MAP.put("cost", 5);
    FIELD_NAME_TO_COL_INDEX_MAP.put("costGross", 6);
  }

  /**
   * Null is passed as the title to the base class.
   */
  public InternalUsageReport(List<User> users, DateTimeInterval dateInterval) {
    super("/si/quasara/blagajna/sale/report/internal_usage_report.jasper",
            null, dateInterval);
    this.users = users;
    this.dateInterval = dateInterval;
  }

  @Override
  public Map<String, Object> getParameters() {
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("fromDate", I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATE));
    parameters.put("toDate", I18n.i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATE));
    parameters.put("defaultCurrency", OrganizationUnitSettings.getInstance().getCurrency().getCode());
    parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
    StringBuffer allSelectedUsers = new StringBuffer();
    // Sorts the users list itself, case-insensitively by party name, so the list given to the
    // constructor is reordered.
    Collections.sort(users, new Comparator<User>() {
      @Override
      public int compare(User o1, User o2) {
        return (o1.getParty().getName().compareToIgnoreCase(o2.getParty().getName()));
      }
    });
    // Each name is followed by a newline, including the last one.
    for (User user : users) {
      allSelectedUsers.append(user.getParty().getName() + "\n");
    }
    parameters.put("allUsers", allSelectedUsers.toString());
    return parameters;
  }

  @Override
  public JRDataSource getDataSource() {
    return new MyDataSource(users, dateInterval);
  }

  private class MyDataSource extends IteratorDataSource<Object[]> {

    public MyDataSource(Collection<User> users, DateTimeInterval dateInterval) {
      // Net value is quantity times net unit price per line. Gross value is each line's net value
      // raised by its tax percentage and rounded to four decimals before summing. For example, 3
      // at a net price of 1.10 with 22% tax gives 3 * 1.10 * 1.22 = 4.026, summed as 4.0260.
      // Cancelled orders are excluded.
      Query query =
              getSession().createQuery(
                      "SELECT o.salesAgentParty.name, o.purchaserParty.name, ol.productType.name, " +
                      "ol.quantity.metric.name, SUM(ol.quantity.amount), " +
                      "SUM(ol.quantity.amount * (" + OrderLine.Hql.netUnitPrice("ol") + ")), " +
                      "SUM(ROUND(ol.quantity.amount * (" + OrderLine.Hql.netUnitPrice("ol") + ") * (1 + (ol.taxOnLine.percentage / 100)), 4)) " +
                      "FROM SalesOrder o " +
                      "JOIN o.orderLines ol " +
                      "WHERE o.createdTimestamp BETWEEN :fromDate AND :toDate " +
                      "AND o.salesOrderType = :internalConsumptionType " +
                      "AND o.status != :cancelledStatus " +
                      "AND o.purchaserParty IN (:users)" +
                      "GROUP BY o.purchaserParty.name, o.salesAgentParty.name, " +
                              "ol.productType.name, ol.quantity.metric.name " +
                      "ORDER BY o.purchaserParty.name, o.salesAgentParty.name, " + 
                                "ol.productType.name");
      // The query compares purchaserParty, so each user is reduced to its party before binding.
      List<Party> parties = new ArrayList<>();
      for (User user : users) {
        parties.add(user.getParty());
      }
      query.setParameterList("users", parties);
      // BETWEEN includes both ends, so orders created exactly at the interval bounds are counted.
      query.setTimestamp("fromDate", dateInterval.getFromDate());
      query.setTimestamp("toDate", dateInterval.getToDate());
      query.setParameter("internalConsumptionType", SalesOrderType.INTERNAL_CONSUMPTION);
      query.setParameter("cancelledStatus", OrderStatus.CANCELLED);
      // The base class walks these rows, one per report record.
      setIterator(query.iterate());
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
      // Unknown field names return null rather than reading a column.
      Integer index = FIELD_NAME_TO_COL_INDEX_MAP.get(field.getName());
      return index == null ? null : getCurrentElement()[index];
    }
  }
}
