/*
 * Shows revenue for the current organization unit over the interval in a scrollable HTML pane that
 * has only a close button. First comes an overall total built from the Money list returned by
 * StatisticsUtils.getTotalRevenueInOrgUnit. Below it is a per-user breakdown, built from a map of
 * user to payment method to amounts. generateInternal runs both queries with the given session and
 * assembles a single HTML string before adding the pane.
 */
package si.quasara.blagajna.common.cashregister.statistics;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.i18n.DateFormatKey;

public class StatisticsPanelForAllUsersOnCurrentOrgUnit extends StatisticsPanel {

  public StatisticsPanelForAllUsersOnCurrentOrgUnit
      (SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval, JStackPanel stackPanel) {
    super(stackPanel, salesStatisticsIntervalType, dateTimeInterval);
  }

  @Override
  protected void generateInternal(Session session) {
    Map<User, Map<PaymentMethod, List<Money>>> resultMap =
        StatisticsUtils.getSumTradeOfOrganizationUnitInDateIntervalGroupedByUsers(
            session, Party.currentOrganizationUnit(), dateTimeInterval);
    String header = I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentOrganizationUnit.Header",
        "{0} - sale interval:", Party.currentOrganizationUnit().getName());
    // When the interval has no end date, the current time is shown as its end.
    String header2 = I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentOrganizationUnit.Header2",
        "from {0} to {1}", I18n.i18n(dateTimeInterval.getFromDate(), DateFormatKey.SHORT_DATETIME),
        I18n.i18n(dateTimeInterval.getToDate() == null ? Calendar.getInstance().getTime() : dateTimeInterval.getToDate(),
            DateFormatKey.SHORT_DATETIME));

    JEditorPane content = getStatisticContentJEditPane();

    StringBuilder stringBuilder = new StringBuilder("<html><font face='Arial' size='12'>");
    stringBuilder.append(header).append("</font><br><b><font face='Arial' size='6'>").append(header2).append("</font></b><br>");
    stringBuilder.append("<table width='100%'><tr><td><b><font face='Arial' size='6'>").append(I18n.i18n("StatisticsForToday.TotalRevenue.Header", "Total revenue:")).append("</font></b></td>");
    // Keeps the "Total revenue" label on the same row as the first amount; each later amount opens
    // a new row with an empty label cell. For example, two amounts give one labelled row and one
    // unlabelled row beneath it.
    boolean first = true;
    for (Money revenue : StatisticsUtils.getTotalRevenueInOrgUnit(session, dateTimeInterval, Party.currentOrganizationUnit())) {
      if (first) {
        first = false;
      } else {
        stringBuilder.append("<tr><td></td>");
      }
      stringBuilder.append("<td align='right'><font face='Arial' size='6'>").append(revenue.toLocalizedAmountString()).append("</font></td>")
          .append("<td width='1'><font face='Arial' size='4'>").append(revenue.getCurrency().toLocalizedString()).append("</td></tr>");
    }
    stringBuilder.append("</table>");
    // Of the two strings returned, element 1 is placed above the "Statistics by user" heading and
    // element 0 below it.
    List<String> resultsToShowStrings = generateRevenueByUsers(resultMap, dateTimeInterval, SalesStatisticsType.FOR_ORGANIZATION_UNIT, session);
    stringBuilder.append(resultsToShowStrings.get(1))
        .append("<br><font face='Arial' size='5'>" + I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentOrganizationUnit.StatisticsByUser", "Statistics by user:") +
            "</font><hr><br>")
        .append(resultsToShowStrings.get(0)).append("</html>");
    content.setText(stringBuilder.toString());

    // Only a close button is offered; this view has no print action.
    RightAlignedPanel closeButtonPanel = getCloseButtonOnRightPanel();

    add(decorateWithJScrollPane(content), BorderLayout.CENTER);
    add(closeButtonPanel, BorderLayout.PAGE_END);
  }

}
