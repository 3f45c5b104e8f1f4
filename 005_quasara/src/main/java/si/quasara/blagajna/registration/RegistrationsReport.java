/*
 * Prints the registrations report as plain lines on a POS printer, all from inside the
 * constructor. It opens its own Hibernate session, loads sorted rows through
 * RegistrationsReportDataSource, and prints them grouped by date and then by daily offer type,
 * followed by the per-type totals. The session is closed in a finally block even if printing
 * throws.
 */
package si.quasara.blagajna.registration;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.printer.Print;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.data.DateInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;

public class RegistrationsReport extends Print {

    public RegistrationsReport(DateInterval dateInterval, PosPrinter printer) {
        super(printer, Collections.EMPTY_MAP);

        printer.println(I18n.i18n("RegistrationsReport.Title", "Registrations report"));
        printer.newLine();
        printer.newLine();

        Date currentDate = null;
        String currentDailyOfferTypeName = null;
        Session session = HibernateUtils.createSession();
        try {
            RegistrationsReportDataSource dataSource = new RegistrationsReportDataSource(session, dateInterval);
            for (RegistrationsReportDailyDataRow row : dataSource.getRows()) {
                // Grouping works only because rows arrive sorted by date, then offer type; e.g.
                // rows (Mon, Lunch, Salad, 2), (Mon, Lunch, Soup, 3), (Tue, Lunch, Soup, 1) print
                // one Monday header with one Lunch heading over two items, then a Tuesday header.
                boolean isDateChanged = (
                        currentDate == null ||
                        !currentDate.equals(row.getDate())
                );
                if (isDateChanged) {
                    printer.printSingleLine();
                    printer.println(I18n.i18n(row.getDate(), DateFormatKey.DAY_NAME_AND_SHORT_DATE));
                    currentDate = row.getDate();
                    // Resetting the type gives the first type of each new day its own heading,
                    // even when it matches the previous day's last type.
                    currentDailyOfferTypeName = null;
                }
                boolean isDailyOfferTypeChange = (
                        currentDailyOfferTypeName == null ||
                        !currentDailyOfferTypeName.equals(row.getDailyOfferTypeName())
                );

                if (isDailyOfferTypeChange) {
                    printer.newLine();
                    printer.println(row.getDailyOfferTypeName());
                }

                printer.println(row.getAmount() + " x " + row.getCatalogProductName());
                currentDailyOfferTypeName = row.getDailyOfferTypeName();

            }

            printer.printSingleLine();
            printer.println(I18n.i18n("RegistrationsReport.Sums", "Sums:"));
            printer.newLine();
            for (Map.Entry<String, Long> sumEntry : dataSource.getSumsByDailyOfferType().entrySet()) {
                printer.println(sumEntry.getValue() + " x " + sumEntry.getKey());
            }
            printer.newLine();
        } finally {
            session.close();
        }
    }
}
