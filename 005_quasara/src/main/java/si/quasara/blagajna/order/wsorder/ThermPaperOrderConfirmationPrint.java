/*
 * Prints a confirmation slip for a placed thermal paper order, filling the section hooks of
 * GeneralPrint: title, header, pre-details, details, post-details and footer. Only the order
 * number comes from the server response. Dates, initiator, lines, totals and the urgency note all
 * come from the request that was sent. Net and gross totals are recomputed here from the request
 * lines rather than taken from the response.
 */
package si.quasara.blagajna.order.wsorder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import si.quasara.advantik.proxy.data.PlaceOrderRequest;
import si.quasara.advantik.proxy.data.PlaceOrderRequestLine;
import si.quasara.advantik.proxy.data.PlaceOrderResponse;
import si.quasara.advantik.proxy.data.Product;
import si.quasara.advantik.proxy.data.Quantity;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.printer.GeneralPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.i18n.DateFormatKey;

public class ThermPaperOrderConfirmationPrint extends GeneralPrint {

    private PlaceOrderRequest orderRequest;

    // may not be null
    private PlaceOrderResponse response;

    /**
     * The response must be non-null because printTitle reads its order number. The empty map
     * handed to the superclass is not filled anywhere in this class.
     */
    public ThermPaperOrderConfirmationPrint(PosPrinter printer, PlaceOrderRequest request, PlaceOrderResponse response) {
        super(printer, new HashMap<>());
        this.response = response;
        this.orderRequest = request;
    }

    @Override
    protected void printTitle() {
        printer.printCenterDoubleHeight(I18n.i18n("ThermPaperOrderConfirmationPrint.Title",
                "Therm. paper order confirmation"));
        printer.printCenterDoubleHeight(I18n.i18n("ThermPaperOrderConfirmationPrint.OrderNumber", "Order no.:") + " "
                + response.getOrderNumber());
    }

    @Override
    protected void printHeader() {
        printer.newLine();
        printCompanyDetailsHeader();

    }

    @Override
    protected void printPreDetails() {
        printer.printSingleLine();
        printer.printlnLeftRight(I18n.i18n("ThermPaperOrderConfirmationPrint.OrderCreated", "Created:"),
                I18n.i18n(orderRequest.getTimestamp(), DateFormatKey.SHORT_DATETIME));
        // The delivery date is derived from the request timestamp, using the same rule as
        // ThermPaperOrderHelper.getEstimatedDeliveryDate.
        printer.printlnLeftRight(I18n.i18n("ThermPaperOrderConfirmationPrint.EstimatedDeliveryDate",
                "Est. delivery date:"),
                I18n.i18n(ThermPaperOrderHelper.getEstimatedDeliveryDate(orderRequest.getTimestamp()),
                        DateFormatKey.SHORT_DATE));
        printer.printlnLeftRight(I18n.i18n("ThermPaperOrderConfirmationPrint.OrderCreatedBy", "Created by:"),
                orderRequest.getInitiator());
    }

    @Override
    protected void printDetails() {
        printer.printSingleLine();
        List<PlaceOrderRequestLine> lines = orderRequest.getLines();
        for (PlaceOrderRequestLine line : lines) {
            Product product = line.getProduct();
            Quantity qty = line.getQuantity();
            // A null metric prints as nothing, so an amount of 5 with no metric shows as "5x".
            printer.printlnLeftRight(product.getName(),
                    qty.getAmount() + "x" + (qty.getMetric() == null ? "" : qty.getMetric()));
        }
    }

    @Override
    protected void printPostDetails() {
        // Recomputing from the request lines keeps the printed total consistent with exactly what
        // was sent.
        Money total = new Money(calculateTotal(orderRequest));
        printer.printSingleLine();
        printer.printlnLeftRight(I18n.i18n("ThermPaperOrderConfirmationPrint.Total", "NET TOTAL:"), I18n.i18n(total));
        // Gross is derived from the unrounded net Money and rounded only for display. For example,
        // a net of 10.00 prints a gross of 12.20.
        printer.printlnLeftRight(I18n.i18n("ThermPaperOrderConfirmationPrint.GrossTotal", "GROSS TOTAL:"),
        		I18n.i18n(getGrossTotal(total).round(), false, 2));

        printer.printSingleLine();
    }

    @Override
    protected void printFooter() {
        // The urgent banner is the footer's only content, so non-urgent orders end after the
        // totals.
        if (orderRequest.isUrgent()) {
            printer.newLine();
            printer.printCenterDoubleHeight(I18n.i18n("ThermPaperOrderConfirmationPrint.OrderIsUrgent",
                    "Order is urgent!"));
        }
    }

    /**
     * Sums unit net price times quantity over every line, and an order with no lines yields zero.
     * For example, 2 × 3.50 plus 1 × 4.00 gives 11.00.
     */
    private BigDecimal calculateTotal(PlaceOrderRequest orderRequest) {
        BigDecimal total = BigDecimal.ZERO;
        List<PlaceOrderRequestLine> lines = orderRequest.getLines();
        for (PlaceOrderRequestLine line : lines) {
            total = total.add(line.getProduct().getNetUnitPriceAmount().multiply(line.getQuantity().getAmount
                    ()));
        }

        return total;
    }
    
    // Gross total with 22 % VAT applied.
    private Money getGrossTotal(Money netTotal) {
    	// For example, a net of 11.00 becomes 13.42.
    	return netTotal.multiply(new BigDecimal("1.22"));
    }
}
