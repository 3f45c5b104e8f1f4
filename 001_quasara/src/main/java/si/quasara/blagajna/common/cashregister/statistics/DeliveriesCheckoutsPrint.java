/*
 * Prints a report of delivered invoices for the deliveries and checkouts statistics. The caller
 * passes the headers, the invoice summaries, the payment totals per method and the grand total,
 * and the constructor also records the current user. printReport writes the headers, the user
 * line, one row plus a purchaser block for each invoice, the payment totals and the grand total,
 * then sends the print with print(false).
 */
package si.quasara.blagajna.common.cashregister.statistics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.printer.Print;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.statistics.DeliveredInvoiceSummary;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.DateFormatKey;

public class DeliveriesCheckoutsPrint extends Print {

    private final String header;
    private final String header2;
    private final Money total;
    private final User user;
    private final List<DeliveredInvoiceSummary> results;
    private final Map<PaymentMethod, Money> paymentsByMethod;

    public DeliveriesCheckoutsPrint(PosPrinter printer, String header, String header2, Money total,
            List<DeliveredInvoiceSummary> results, Map<PaymentMethod, Money> paymentsByMethod) {
        super(printer, new HashMap<String, Object>());
        this.header = header;
        this.header2 = header2;
        this.total = total;
        // The user is taken at construction, so a report printed later still names the user who
        // was current when it was created.
        this.user = User.currentUser();
        this.results = results;
        this.paymentsByMethod = paymentsByMethod;
    }

    public void printReport() {
        printer.println(header);
        printer.println(header2);
        printer.newLine();
        printer.newLine();
        // The user line is built through NullSafeDisplayName for the deliveries and checkouts
        // statistics type.
        printer.println(new NullSafeDisplayName(SalesStatisticsType.DELIVERIES_CHECKOUTS, user).getName());
        printer.printSingleLine();
        for (DeliveredInvoiceSummary deliveredInvoiceSummary : results) {
            // Each invoice row has three columns, with the number aligned left and the time and
            // gross total aligned right; the purchaser block follows on the next line or lines.
            printer.printColumns(new int[] { 3, 3 }, new char[] { 'L', 'R', 'R' },
                    deliveredInvoiceSummary.getInvoiceNumber().toString(),
                    I18n.i18n(deliveredInvoiceSummary.getInvoiceTimestamp(), DateFormatKey.SHORT_TIME_ZEROPAD),
                    I18n.i18n(deliveredInvoiceSummary.getInvoiceGrossTotal()));
            printer.println(getPurchaserField(deliveredInvoiceSummary));
        }
        printer.newLine();
        // Payment methods print in the map's own key order, because nothing here sorts them.
        for (PaymentMethod paymentMethod : paymentsByMethod.keySet()) {
            printer.printlnLeftRight(paymentMethod.getName(), I18n.i18n(paymentsByMethod.get(paymentMethod)));
        }
        printer.printSingleLine();
        printer.printlnLeftRight(I18n.i18n("StatisticsForToday.ShowStatisticsForDeliveriesCheckouts.TotalDeliveries"), total.toLocalizedString());
        printer.newLine();
        this.print(false);
    }

    /**
     * Returns an empty string for an invoice without a purchaser; otherwise it returns the name,
     * followed by the address and the first phone number, each on a new line when present.
     * Example: a purchaser with an address and no phone numbers gives two lines.
     */
    private String getPurchaserField(DeliveredInvoiceSummary deliveredInvoiceSummary) {
        if (!deliveredInvoiceSummary.hasPurchaser()) {
            return "";
        }
        return deliveredInvoiceSummary.getPurchaserName() + getAddressText(deliveredInvoiceSummary) + getPhoneNumberText(deliveredInvoiceSummary);
    }

    private String getAddressText(DeliveredInvoiceSummary deliveredInvoiceSummary) {
        final String address = deliveredInvoiceSummary.getPurchaserAddress();
        // An empty address adds nothing, so no blank line appears under the name.
        return address.isEmpty() ? "" : "\n" + address;
    }

    private String getPhoneNumberText(DeliveredInvoiceSummary deliveredInvoiceSummary) {
        // Only the first phone number is printed, and any further numbers are ignored.
        final Iterator<PhoneNumber> iterator = deliveredInvoiceSummary.getPurchaserPhoneNumbers().iterator();
        if (iterator.hasNext()) {
            PhoneNumber phoneNumber = iterator.next();
            return "\n" + I18n.i18n("DraftReceipt.CustomerPhoneLabel", "Phone:") + " " + phoneNumber.getNumber();
        }
        return "";
    }

}
