/*
 * Prints a plain-text version of the current user's POS statistics on a draft printer. The date
 * interval and total come from the report data's parameters. Each row of its data source becomes
 * one left-right line per payment type. It reads the keys dateInterval and totalValue and the
 * fields paymentType and moneyAmount, which PosStatisticForCurrentUserReportData supplies.
 */
package si.quasara.blagajna.statistics;

import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DraftDataSource;

public class DraftCurrentUserReport extends DraftPrint {


    public DraftCurrentUserReport(String posPrinter, AbstractReportData reportData) {
        super(posPrinter);

        Map<String, Object> parametersMap = reportData.getParameters();
        println();
        println(I18n.i18n("PosStatisticForCurrentUserReport.titleLabel", "Pos statistic for current user:"));
        println();
        User user = User.currentUser();
        printlnLeftRight(I18n.i18n("PosStatisticForCurrentUserReport.currentUser", "User:"),
                user.isNull() ? "Ni prijavljen" : user.getPublicName());
        printlnLeftRight(I18n.i18n("PosStatisticForCurrentUserReport.reportDate", "Report date:"),
                I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        String dateInterval = (String) parametersMap.get("dateInterval");
        // The interval line is left out entirely when the parameter is absent.
        if (dateInterval!=null) {
            printlnLeftRight(I18n.i18n("PosStatisticForCurrentUserReport.dateIntervalLabel", "Date interval:"),
                    dateInterval);
        }
        // Wraps the Jasper data source so fields can be read by name while stepping through the
        // rows.
        DraftDataSource dataSource = new DraftDataSource(reportData.getDataSource());
        try {
            while (dataSource.next()) {
                Money moneyAmount = (Money) dataSource.getFieldValue("moneyAmount");
                printlnLeftRight(dataSource.getFieldValue("paymentType").toString(),
                        moneyAmount == null ? "" : I18n.i18n(moneyAmount));
            }
        } catch (JRException e) {
            // Jasper's checked exception is rethrown unchecked because this constructor declares
            // none.
            throw  new RuntimeException(e);
        }
        printSingleLine();
        Money totalValue = (Money) parametersMap.get("totalValue");
        printlnLeftRight(I18n.i18n("PosStatisticForCurrentUserReport.totalLabel","SUM:"),
                totalValue == null ? "" : totalValue.toString());

        println();
        println();
    }
}
