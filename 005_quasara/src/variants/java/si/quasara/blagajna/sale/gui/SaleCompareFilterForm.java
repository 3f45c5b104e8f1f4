package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgLabel;

public class SaleCompareFilterForm extends JFilter<SaleCompareRow>
{
  private JDateIntervalChooser period1DateIntervalChooser;
  private JDateIntervalChooser period2DateIntervalChooser;
  private JPanel filterButtonsPanel;
  private JPanel mainPanel;

  public SaleCompareFilterForm()
  {
    super(5000);
    $$$setupUI$$$();
    add(mainPanel);
    initFilter(filterButtonsPanel);
  }

  @Override
  protected Collection<? extends SaleCompareRow> getList(Session s, Integer maxResults)
  {
    // Check input.
    DateTimeInterval period1DateInterval = period1DateIntervalChooser.getDateTimeInterval();
    DateTimeInterval period2DateInterval = period2DateIntervalChooser.getDateTimeInterval();
    if (period1DateInterval.isAlways() || period1DateInterval.isOpen() ||
        period2DateInterval.isAlways() || period2DateInterval.isOpen())
      throw new UserException(I18n.i18n("SaleCompareFilterForm.SelectBothIntervals",
                                        "Please enter both intervals"));
    if (period1DateInterval.getFromDate().after(period2DateInterval.getToDate()))
      throw new UserException(I18n.i18n("SaleCompareFilterForm.FirstIntervalStartsAfterSecond",
                                        "Please select second interval that starts after " +
                                        "first interval."));

    // Compose query.
    List<DateTimeInterval> dateIntervals = new ArrayList<DateTimeInterval>();
    dateIntervals.add(period1DateInterval);
    dateIntervals.add(period2DateInterval);
    Query query = s.createQuery(
            "SELECT pt.name, ol.grossUnitPrice.currency, m, \n" +
            "SUM((CASE WHEN i.documentTimestamp BETWEEN :period1FromDate AND :period1ToDate THEN " +
            "ol.quantity.amount ELSE 0 END)), \n" +
            "SUM((CASE WHEN i.documentTimestamp BETWEEN :period2FromDate AND :period2ToDate THEN " +
            "ol.quantity.amount ELSE 0 END)),\n" +
            "SUM((CASE WHEN i.documentTimestamp BETWEEN :period1FromDate AND :period1ToDate THEN " +
            OrderLine.Hql.netTotalWithBothDiscounts("o", "ol") + " ELSE 0 END)), \n" +

            "SUM((CASE WHEN i.documentTimestamp BETWEEN :period2FromDate AND :period2ToDate THEN "+
            OrderLine.Hql.netTotalWithBothDiscounts("o", "ol") + " ELSE 0 END))\n" +
            "FROM Invoice i \n" +
            "JOIN i.order o \n" +
            "JOIN i.orderLines ol \n" +
            "JOIN ol.productType pt \n" +
            "JOIN pt.metric m\n" +
            "WHERE i.cancelled = false \n" +
            DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "i.documentTimestamp") + " " +
            "GROUP BY pt.id, pt.name, ol.grossUnitPrice.currency, m");
    query.setParameter("period1FromDate", period1DateInterval.getFromDate());
    query.setParameter("period2FromDate", period2DateInterval.getFromDate());
    query.setParameter("period1ToDate", period1DateInterval.getToDate());
    query.setParameter("period2ToDate", period2DateInterval.getToDate());
    DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);

    // Iterate result set.
    Iterator result = query.iterate();
    List<SaleCompareRow> data = new ArrayList<SaleCompareRow>();
    while (result.hasNext())
    {
      Object[] row = (Object[]) result.next();
      String productTypeName = (String) row[0];
      Currency currency = (Currency) row[1];
      Metric metric = (Metric) row[2];
      Money revenue1 = new Money((BigDecimal) row[5], currency);
      Quantity quantity1 = new Quantity((BigDecimal) row[3], metric);
      Money revenue2 = new Money((BigDecimal) row[6], currency);
      Quantity quantity2 = new Quantity((BigDecimal) row[4], metric);
      data.add(new SaleCompareRow(productTypeName, revenue1, quantity1, revenue2, quantity2));
    }

    return data;
  }

  protected DateTimeInterval getPeriod1DateInterval()
  {
    return period1DateIntervalChooser.getDateTimeInterval();
  }

  protected DateTimeInterval getPeriod2DateInterval()
  {
    return period2DateIntervalChooser.getDateTimeInterval();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$()
  {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
    period2DateIntervalChooser = new JDateIntervalChooser();
    mainPanel.add(period2DateIntervalChooser, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    period1DateIntervalChooser = new JDateIntervalChooser();
    mainPanel.add(period1DateIntervalChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("1st period");
    mgLabel1.setZz_i18n("SaleCompareFilterForm.Period1Label");
    mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("2nd period");
    mgLabel2.setZz_i18n("SaleCompareFilterForm.Period2Label");
    mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    filterButtonsPanel = new JPanel();
    filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    mainPanel.add(filterButtonsPanel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    mgLabel1.setLabelFor(period1DateIntervalChooser);
    mgLabel2.setLabelFor(period2DateIntervalChooser);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$()
  {
    return mainPanel;
  }
}
