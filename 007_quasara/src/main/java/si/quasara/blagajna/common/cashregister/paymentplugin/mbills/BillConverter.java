/*
 * Converts sale data into an mBills Bill document with a header, one item per order line and one
 * tax entry per tax line. One entry point works from an order in progress: it takes the selected
 * payment methods and builds the bill number from the business unit code and the workstation
 * prefix. The other works from a finished invoice: it takes the invoice number and adds the fiscal
 * references. Both share the header, payment footer, item and tax steps.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.common.util.StringUtils;
import si.quasara.mbills.data.document.Bill;
import si.quasara.mbills.data.document.Header;
import si.quasara.mbills.data.document.Item;
import si.quasara.mbills.data.document.Tax;

public class BillConverter
{
    /**
     * Product names longer than this are cut to this many characters for the item title.
     */
    public static final int ITEM_NAME_MAX_LENGTH = 70;

    public Bill convert(Order order, List<OrderLine> orderLines, Money total, List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments) {
        Bill bill = new Bill();
        String numberText = generateNumberText();

        updateHeader(bill, numberText, order.getCreatedTimestamp(), total, order.getVendor().getVatNumber());
        updatePayments(bill, convert(selectedPayments));

        addItems(bill, orderLines);
        // Here the tax lines are derived from the given order lines, whereas the invoice path
        // takes the order's own tax lines.
        addTaxes(bill, OrderLine.getTaxLines(orderLines));
        return bill;
    }

    /**
     * Reduces the selected payment methods to a name and an amount, so both entry points can share
     * the footer code.
     */
    private List<NameAndAmount> convert(List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments) {
        List<NameAndAmount> payments = new ArrayList<NameAndAmount>();
        for (PaymentMethodSelectionForm.MethodAndAmount selectedPayment : selectedPayments) {
            payments.add(new NameAndAmount(
                selectedPayment.getPaymentMethod().getName(), selectedPayment.getAmountInOrderCurrency())
            );
        }
        return payments;
    }

    public Bill convert(Invoice invoice) {
        Bill bill = new Bill();

        updateHeader(
            bill,
            invoice.getNumber().getFullNumber(),
            invoice.getDocumentTimestamp(),
            invoice.getGrossTotal(),
            invoice.getOrder().getVendor().getVatNumber()
        );
        updateInvoiceHeader(bill, invoice);
        updatePayments(bill, convert(invoice.getAcceptedPayments()));

        addItems(bill, invoice.getOrderLines());
        addTaxes(bill, invoice.getOrder().getTaxLines());
        return bill;
    }

    private List<NameAndAmount> convert(Set<AcceptedPayment> acceptedPayments) {
        List<NameAndAmount> payments = new ArrayList<NameAndAmount>();
        for (AcceptedPayment acceptedPayment : acceptedPayments) {
            payments.add(new NameAndAmount(
                acceptedPayment.getPaymentMethod().getName(), acceptedPayment.getMoneyPaidInOrderCurrency())
            );
        }
        return payments;
    }

    /**
     * The first payment follows the label on the same line, and each entry ends with a newline.
     * Each amount is written with the localized Money format.
     */
    private String buildPaymentsString(List<NameAndAmount> payments) {
        StringBuilder sb = new StringBuilder("Načini plačila: ");
        for (NameAndAmount payment : payments) {
            sb.append(payment.getName() + " " + payment.getAmount().toLocalizedString() + "\n");
        }
        return sb.toString();
    }

    /**
     * The footer is set only when there are two or more payments; a single payment leaves the
     * footer untouched.
     */
    private void updatePayments(Bill bill, List<NameAndAmount> payments) {
        if (payments.size() > 1) {
            bill.getHeader().setReceiptFooterText(buildPaymentsString(payments));
        }
    }

    private void updateInvoiceHeader(Bill bill, Invoice invoice) {
        Header header = bill.getHeader();
        // ZOI is always set. EOR is set only when the invoice has a non-empty tax reference, which
        // is the same check FursConfirmationDataCreator makes.
        header.setZoi(invoice.getProtectedTaxReference());
        if (!StringUtils.isEmptyOrNull(invoice.getTaxReference())) {
            header.setEor(invoice.getTaxReference());
        }
    }

    private void updateHeader(Bill bill, String number, Date timestamp, Money grossTotal, String taxNumber) {
        Header header = bill.getHeader();
        header.setNumber(number);
        // Every # character is removed from the configured receipt header.
        header.setReceiptHeaderText(OrganizationUnitSettings.getInstance().getReceiptHeader().replaceAll("#", ""));
        header.setTimestamp(timestamp);
        // The total is rounded half up to two decimals, so 12.345 becomes 12.35.
        header.setTotalAmount(grossTotal.getAmount().setScale(2, RoundingMode.HALF_UP));
        // The VAT number is upper-cased and every occurrence of SI is removed, so si12345678
        // becomes 12345678.
        header.setTaxNumber(taxNumber.toUpperCase().replaceAll("SI", ""));
    }

    private void addItems(Bill bill, List<OrderLine> orderLines) {
        for (OrderLine orderLine : orderLines) {
            Item item = new Item();
            item.setTitle(StringUtils.trunc(orderLine.getProductName(), ITEM_NAME_MAX_LENGTH));
            // Only the unit price is rounded to two places; quantity, discount and amount keep the
            // scale of their Money values.
            item.setPrice(orderLine.getGrossUnitPrice().getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            item.setQuantity(orderLine.getQuantity().getAmount());
            // The discount is the gross total without discounts minus the total after both
            // discounts, so 10.00 minus 8.50 gives 1.50. The item amount is the discounted total.
            item.setDiscount(orderLine.getGrossTotalWithoutDiscounts().subtract(orderLine.getGrossTotalWithBothDiscounts()).getAmount());
            item.setAmount(orderLine.getGrossTotalWithBothDiscounts().getAmount());
            bill.getItems().add(item);
        }
    }
    
    private void addTaxes(Bill bill, Collection<TaxLine> taxLines) {
        for (TaxLine taxLine : taxLines) {
            Tax tax = new Tax();
            tax.setPercent(taxLine.getPercentage());
            tax.setBase(taxLine.getNetTotal().getAmount());
            tax.setTax(taxLine.getTaxTotal().getAmount());
            bill.getTaxes().add(tax);
        }
    }

    /**
     * Joins the business unit code, the workstation prefix and the fixed suffix with dashes; unit
     * P1 and prefix 2 give P1-2-XXXXX.
     */
    @NotNull
    private String generateNumberText() {
        return
            Globals.getInstance().getOrganizationUnitSettings2().getFiscalizationBusinessUnitCode() + "-"
                + Workstation.currentWorkstation().getNumberPrefix() + "-"
                + "XXXXX";
    }

    private class NameAndAmount{
        private String name;
        private Money amount;

        public NameAndAmount(String name, Money amount) {
            this.name = name;
            this.amount = amount;
        }

        public String getName() {
            return name;
        }

        public Money getAmount() {
            return amount;
        }
    }
}
