/*
 * Writes a deliveries-checkouts report for one delivery service to a POS printer, line by line.
 * printReport prints a header with the title, the date range and the service's display name. It
 * then prints one row per invoice, each followed by a purchaser block from getPurchaserField, then
 * one line per payment-method total and finally the overall delivery total. All output goes
 * through the printer held by the Print superclass, and the job ends with the inherited print call
 * after the last line.
 */
package si.quasara.blagajna.common.cashregister.statistics;

import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.printer.Print;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.statistics.DeliveredInvoiceWithPurchaserSummary;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class PrintForDeliveriesCheckouts extends Print {

    public PrintForDeliveriesCheckouts(PosPrinter printer, Map parameters) {
        super(printer, parameters);
    }

    /**
     * Callers supply every total already computed, and nothing here sums the invoices, so
     * deliveryServiceTotal and paymentMethodTotals must agree with the invoice list on their own.
     * A null deliveryService prints the placeholder name from NullSafeDisplayName instead of
     * failing.
     */
    public void printReport(String title, String dateRangeString, Money deliveryServiceTotal,
                            User deliveryService, List<DeliveredInvoiceWithPurchaserSummary> invoices,
                            Map<PaymentMethod, Money> paymentMethodTotals) {
        printer.println(title);
        printer.println(dateRangeString);
        printer.newLine();
        printer.newLine();
        printer.println(new NullSafeDisplayName(SalesStatisticsType.DELIVERIES_CHECKOUTS, deliveryService).getName());
        printer.printSingleLine();
        for (DeliveredInvoiceWithPurchaserSummary invoice : invoices) {
            // Each invoice row holds three values: its number, the invoice time in short
            // zero-padded form, and the localized gross total.
            printer.printColumns(new int[]{3, 3}, new char[]{'L', 'R', 'R'},
                    invoice.getInvoiceNumber().toString(),
                    I18n.i18n(invoice.getInvoiceTimestamp(), DateFormatKey.SHORT_TIME_ZEROPAD),
                    I18n.i18n(invoice.getInvoiceGrossTotal()));
            // This line is printed even for invoices without a purchaser, in which case it is
            // empty.
            printer.println(getPurchaserField(invoice));
        }

        printer.newLine();
        // Lines follow the key iteration order of the given map, so the caller must pass an
        // ordered map to get a stable order.
        for (PaymentMethod paymentMethod : paymentMethodTotals.keySet()) {
            printer.printlnLeftRight(paymentMethod.getName(), I18n.i18n(paymentMethodTotals.get(paymentMethod)));
        }
        printer.printSingleLine();
        printer.printlnLeftRight(I18n.i18n("StatisticsForToday.ShowStatisticsForDeliveriesCheckouts.TotalDeliveries"),
                deliveryServiceTotal.toLocalizedString());
        printer.newLine();
        print(false);
    }

    /**
     * Builds up to three newline-separated parts: the name (empty if null), the full address if
     * present, and a labeled phone number if the party has any. Example: a purchaser with a name
     * and an address but no phones yields "name\naddress". Returns an empty string when there is
     * no purchaser.
     */
    private String getPurchaserField(DeliveredInvoiceWithPurchaserSummary invoice) {
        if (invoice.getPurchaser() == null)
            return "";
        String purcheserNameString = StringUtils.emptyIfNull(invoice.getPurchaser().getName());
        GeographicAddressFields address = invoice.getPurchaser().getGeographicAddress();
        String phoneNumberString = "";
        if (!invoice.getPurchaser().getParty().getPhoneNumbers().isEmpty()) {
            // Only the first number returned by the collection's iterator is used, and for an
            // unordered collection which number that is may vary.
            PhoneNumber phoneNumber = invoice.getPurchaser().getParty().getPhoneNumbers().iterator().next();
            phoneNumberString = I18n.i18n("DraftReceipt.CustomerPhoneLabel", "Phone:") + " " + phoneNumber.getNumber();
        }
        return purcheserNameString +
                (address != null ? "\n" + address.getFullAddress(false) : "") +
                (phoneNumberString.isEmpty() ? "" : "\n" + phoneNumberString);
    }
}
