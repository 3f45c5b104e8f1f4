/*
 * Shows the logged-in user's takings in the current organization unit, split by payment method,
 * optionally with points, and lets them be printed on the workstation's POS printer.
 * generateInternal queries a map of payment method to amounts, renders it with
 * createHTMLStringFromRevenuesMap and installs a print handler bound to that same map. Printing
 * filters the payment methods through getAllowedPaymentMethods, flattens them with
 * getReportDataList and sends the rows to a draft report or a regular report, depending on the
 * printer.
 */
package si.quasara.blagajna.common.cashregister.statistics;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.statistics.DraftCurrentUserReport;
import si.quasara.blagajna.statistics.PosStatisticForCurrentUserReportData;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PrintUtils;

public class StatisticsPanelForCurrentUser extends StatisticsPanel {

  public StatisticsPanelForCurrentUser(SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval, JStackPanel stackPanel) {
    super(stackPanel, salesStatisticsIntervalType, dateTimeInterval);
  }

  @Override
  protected void generateInternal(Session session) {
    // Read once, so the query, the heading and the points lookup all refer to the same user.
    final User user = User.currentUser();
    final Map<PaymentMethod, List<Money>> resultMap =
        StatisticsUtils.getSumTradeOfUserInOrganizationUnitInDateInterval(session, Party.currentOrganizationUnit(), user, dateTimeInterval);
    String header = I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentUser.Header", "{0} - sale interval:", user.getParty().getName());
    String header2 = I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentUser.Header2", "from {0} to {1}",
        I18n.i18n(dateTimeInterval.getFromDate(), DateFormatKey.SHORT_DATETIME),
        I18n.i18n(dateTimeInterval.getToDate() == null ? Calendar.getInstance().getTime() : dateTimeInterval.getToDate(),
            DateFormatKey.SHORT_DATETIME));
    String resultsToShow = createHTMLStringFromRevenuesMap(resultMap);

    String pointsString = "";
    // The points query runs only when the global setting enables points; otherwise pointsString
    // stays empty and adds nothing to the page.
    if (GlobalSettings.getInstance().isUsePoints()) {
      Map<Long, BigDecimal> pointsMap =
          StatisticsUtils.makePointsMap(StatisticsUtils.getTradePoints(session, user, dateTimeInterval));
      // The points map is keyed by user id; a user without an entry shows zero instead of null.
      BigDecimal points = pointsMap.get(user.getId());
      if (points == null) points = new BigDecimal(0);
      // floatValue renders the sum as a float, so 12.50 appears as 12.5.
      pointsString = "<font face='Arial' size='6'>" + I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentUser.Points", "Points:") + " <b>" + points.floatValue() + "</b></font><br>";
    }

    JEditorPane content = getStatisticContentJEditPane();
    content.setText("<html><font face='Arial' size='12'>" + header + "</font><br><b><font face='Arial' size='6'>" + header2 +
        "</font></b><br>" + resultsToShow + pointsString + "</html>");
    RightAlignedPanel closeButtonPanel = getCloseAndPrintButtonOnRightPanel(new PrintHandler() {
      @Override
      public void handlePrint() {
        // The map is the one captured at generation time, while dateTimeInterval is read when the
        // print button is pressed.
        printStatisticsForCurrentUser(resultMap, dateTimeInterval);
      }
    });

    add(decorateWithJScrollPane(content), BorderLayout.CENTER);
    add(closeButtonPanel, BorderLayout.PAGE_END);
  }

  private void printStatisticsForCurrentUser(final Map<PaymentMethod, List<Money>> resultMap, final DateTimeInterval dateInterval) {
    String posPrinter = Workstation.currentWorkstation().getPosPrinter();
    // Only payment methods kept by getAllowedPaymentMethods reach the printout, even though the
    // screen shows the whole map.
    List<StatisticsUtils.CurrentUserReportData> reportDataList = getReportDataList(getAllowedPaymentMethods(resultMap));
    PosStatisticForCurrentUserReportData reportData = new PosStatisticForCurrentUserReportData(reportDataList, dateInterval);
    // A draft printer gets DraftCurrentUserReport printed directly; any other printer goes through
    // PrintUtils.print with the report data.
    if (PrintUtils.isDraftPrinter(posPrinter)) {
      DraftCurrentUserReport report = new DraftCurrentUserReport(posPrinter, reportData);
      report.printOnPosPrinter();
    } else {
      PrintUtils.print(reportData, posPrinter, "Current user report");
    }
  }

  /**
   * Produces one report row per amount, labelled with its payment method name. For example, a
   * method holding amounts in two currencies yields two rows; row order follows the map's key
   * iteration.
   */
  private List<StatisticsUtils.CurrentUserReportData> getReportDataList(Map<PaymentMethod, List<Money>> resultMap) {
    List<StatisticsUtils.CurrentUserReportData> reportDataList = new ArrayList<StatisticsUtils.CurrentUserReportData>();
    for (PaymentMethod paymentMethod : resultMap.keySet()) {
      List<Money> moneys = resultMap.get(paymentMethod);
      for (Money money : moneys) {
        reportDataList.add(new StatisticsUtils.CurrentUserReportData(paymentMethod.getName(), money));
      }
    }
    return reportDataList;
  }

}
