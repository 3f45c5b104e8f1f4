/*
 * Shows revenue per user for the current workstation over the interval, in a scrollable HTML pane
 * with a close button. generateInternal fetches a map of user to payment method to amounts from
 * StatisticsUtils.getSumTradeOfWorkstationInDateIntervalGroupedByUsers and formats it with
 * generateRevenueByUsers in FOR_WORKSTATION mode. It then lays out the header, the first summary
 * string, the by-user heading and the second string.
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
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.i18n.DateFormatKey;

public class StatisticsPanelForAllUsersOnCurrentWorkstation extends StatisticsPanel {

  public StatisticsPanelForAllUsersOnCurrentWorkstation
      (SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval, JStackPanel stackPanel) {
    super(stackPanel, salesStatisticsIntervalType, dateTimeInterval);
  }

  @Override
  protected void generateInternal(Session session) {
    Map<User, Map<PaymentMethod, List<Money>>> resultMap =
        StatisticsUtils.getSumTradeOfWorkstationInDateIntervalGroupedByUsers
            (session, Workstation.currentWorkstation(), dateTimeInterval);
    // The heading names the workstation rather than the organization unit or a user.
    String header = I18n.i18n("StatisticsForToday.ShowStatisticsForAllUsersOnCurrentWorkstation.Header",
        "{0} - sale interval:", Workstation.currentWorkstation().getName());
    String header2 = I18n.i18n("StatisticsForToday.ShowStatisticsForCurrentUser.Header2", "from {0} to {1}",
        I18n.i18n(dateTimeInterval.getFromDate(), DateFormatKey.SHORT_DATETIME),
        I18n.i18n(dateTimeInterval.getToDate() == null ? Calendar.getInstance().getTime() : dateTimeInterval.getToDate(),
            DateFormatKey.SHORT_DATETIME));
    List<String> resultsToShowStrings = generateRevenueByUsers(resultMap, dateTimeInterval, SalesStatisticsType.FOR_WORKSTATION, session);

    JEditorPane content = getStatisticContentJEditPane();
    // Element 1 of the returned list comes before the by-user heading and element 0 after it, the
    // same order the organization-unit panel uses.
    content.setText("<html><font face='Arial' size='12'>" + header + "</font><br><b><font face='Arial' size='6'>" + header2 +
        "</font></b><br>" +
        resultsToShowStrings.get(1) +
        "<br><font face='Arial' size='5'>" + I18n.i18n("StatisticsForToday.ShowStatisticsForAllUsersOnCurrentWorkstation.StatisticsByUser", "Statistics by user:") +
            "</font><hr><br>"
        + resultsToShowStrings.get(0) +
        "</html>");
    RightAlignedPanel closeButtonPanel = getCloseButtonOnRightPanel();

    add(decorateWithJScrollPane(content), BorderLayout.CENTER);
    add(closeButtonPanel, BorderLayout.PAGE_END);
  }

}
