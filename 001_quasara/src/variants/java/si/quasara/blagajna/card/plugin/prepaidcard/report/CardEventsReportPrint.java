/*
 * Prints the card events summary on a POS printer through the GeneralPrint hooks. It prints a
 * title, the interval bounds, one line per organization unit and payment method with its user
 * breakdown, and then the totals from CardEventsReportDataSource. The data source is already
 * filled when it is passed in; this class only reads it. The empty parameter map given to the
 * superclass carries no values.
 */
package si.quasara.blagajna.card.plugin.prepaidcard.report;

import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.GeneralPrint;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.DateFormatKey;

public class CardEventsReportPrint extends GeneralPrint {

    private CardEventsReportDataSource dataSource;

    public CardEventsReportPrint(PosPrinter printer, CardEventsReportDataSource dataSource) {
        super(printer, new HashMap<String, Object>());
        this.dataSource = dataSource;
    }

    @Override
    protected void printTitle() {
        printer.printCenterDoubleHeight("Polnitve");
        printer.printCenterDoubleHeight("predplačniških kartic");
    }

    @Override
    protected void printPreDetails() {
        // Both bounds use the zero-padded short date-time format.
        printer.printlnLeftRight("Obdobje od:",
                I18n.i18n(dataSource.getInterval().getFromDate(), DateFormatKey.SHORT_DATETIME_ZEROPAD));
        printer.printlnLeftRight("Obdobje do:",
                I18n.i18n(dataSource.getInterval().getToDate(), DateFormatKey.SHORT_DATETIME_ZEROPAD));
        printer.newLine();
    }

    @Override
    protected void printDetails() {
        Map<Party, OrganizationUnitCardSums> organizationUnitSums = dataSource.getOrganizationUnitSums();

        // HashMap keys have no defined order, so organization units and payment methods print in
        // no fixed sequence; users within a method follow the TreeMap order.
        for (Party organizationUnit : organizationUnitSums.keySet()) {
            OrganizationUnitCardSums organizationUnitCardSums = organizationUnitSums.get(organizationUnit);
            String organizationUnitName = organizationUnitCardSums.getOrganizationUnitName();

            Map<PaymentMethod, OrganizationUnitCardSums.SumsByUsers> sums = organizationUnitCardSums.getSums();
            for (PaymentMethod paymentMethod : sums.keySet()) {
                // A null payment method gets a fixed label in place of a name. A null organization
                // unit has an empty name, so only the method name and a space are printed.
                String paymentMethodName = paymentMethod == null ? "Ostalo" : paymentMethod.getName();
                OrganizationUnitCardSums.SumsByUsers sumsByUsers = sums.get(paymentMethod);
                printer.printlnLeftRight(paymentMethodName + " " + organizationUnitName, I18n.i18n(sumsByUsers.getTotal()));
                for (Map.Entry<User, Money> entry : sumsByUsers.getUserSums().entrySet()) {
                    // Two leading spaces indent each user under its method line.
                    printer.printlnLeftRight("  " + entry.getKey().getPublicName(), I18n.i18n(entry.getValue()));
                }
            }
        }
    }

    @Override
    protected void printPostDetails() {
        printer.printSingleLine();
        // getTotal is the sum of fills over all payment methods. The balance line covers all
        // cards, not only the interval.
        printer.printlnLeftRight("POLNITEV IN PRAZNITEV SKUPAJ: ", I18n.i18n(dataSource.getTotal()));
        printer.printSingleLine();
        printer.printlnLeftRight("KORIŠČENO SKUPAJ: ", I18n.i18n(dataSource.getTotalConsumptions()));
        printer.printSingleLine();
        printer.printlnLeftRight("TRENUTNO VSEGA DOBROIMETJA: ", I18n.i18n(dataSource.getCardsBalanceTotal()));
        printer.printSingleLine();
    }

    /**
     * Overridden to print nothing.
     */
    @Override
    protected void printFooter() {
        // do nothing
    }

}
