/*
 * Talks to the order web service for thermal paper. It lists the products available to one VAT
 * number, places an order, and optionally prints its confirmation. placeOrder assembles a request
 * from the default party, the current user, the receipt header, the note and the ordered-products
 * map, then sends it. It stores the server response back into the caller's WsOrderDetails before
 * printing. Print failures surface as PrintingException, separate from UnexpectedApiException, so
 * a caller can still show the order number when only printing failed. getEstimatedDeliveryDate is
 * static and shared with the form and the printed slip.
 */
package si.quasara.blagajna.order.wsorder;

import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import si.quasara.advantik.proxy.AdvantikProxyWebService;
import si.quasara.advantik.proxy.UnexpectedApiException;
import si.quasara.advantik.proxy.data.PlaceOrderRequest;
import si.quasara.advantik.proxy.data.PlaceOrderRequestLine;
import si.quasara.advantik.proxy.data.PlaceOrderResponse;
import si.quasara.advantik.proxy.data.Product;
import si.quasara.advantik.proxy.data.Quantity;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.proxy.AdvantikProxyClient;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.PrintingException;

public class ThermPaperOrderHelper {

    /**
     * The hour of day from which an order counts as too late for same-day processing. The check
     * uses >=, so 13:00 exactly is already late.
     */
    public static final int SAME_DAY_ORDER_PROCESSING_HOUR_LIMIT = 13;
    private AdvantikProxyWebService webService;
    private String vatNumber;

    /**
     * One charset is used both to encode and to decode request text, so text round-trips
     * unchanged.
     */
    private final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * The web service client is created immediately, and its TLS setup exceptions propagate to the
     * caller. The VAT number given here is used only for product listing.
     */
    public ThermPaperOrderHelper(String vatNumber) throws KeyManagementException, NoSuchAlgorithmException {
        this.vatNumber = vatNumber;
        webService = provideWebService();
    }

    private AdvantikProxyWebService provideWebService() throws KeyManagementException, NoSuchAlgorithmException {
        return AdvantikProxyClient.getAdvantikProxyWebService();
    }

    public List<Product> getAvailableProducts() throws UnexpectedApiException {
        return webService.getAvailableProducts(vatNumber);
    }

    public void placeOrder(WsOrderDetails orderDetails, boolean printOrderConfirmation) throws UnexpectedApiException {
        Map<Product, Quantity> orderedProducts = orderDetails.getOrderedProducts();
        Party defaultParty = Party.defaultParty();
        User user = User.currentUser();

        // The request is timestamped with the current time. Its VAT number comes from the default
        // party, not from the vatNumber field.
        PlaceOrderRequest orderRequest = new PlaceOrderRequest(new Date(), "", defaultParty.getVatNumber(),
                toDesiredCharset(defaultParty.getName().getBytes(CHARSET)),
                toDesiredCharset(OrganizationUnitSettings.getInstance().getReceiptHeader().getBytes(CHARSET)),
                toDesiredCharset(user.getPublicName().getBytes(CHARSET)), user.getId(),
                toDesiredCharset(orderDetails.getOrderNote().getBytes(CHARSET)),
                orderDetails.isUrgent());
        // Each map entry becomes one line, in the map's iteration order.
        for (Product product : orderedProducts.keySet()) {
            Quantity qty = orderedProducts.get(product);
            PlaceOrderRequestLine line = new PlaceOrderRequestLine(product, qty, "");
            orderRequest.addLine(line);
        }

        // If the call throws, no response is stored, so isOrderPlaced stays false.
        PlaceOrderResponse response = webService.placeOrder(orderRequest);
        orderDetails.setMgOrderData(response);

        // The response is stored before printing, so the order number stays readable even if
        // printing then throws.
        if (printOrderConfirmation) {
            printOrderConfirmation(orderRequest, response);
        }
    }

    @NotNull
    private String toDesiredCharset(byte[] bytes) {
        return new String(bytes, CHARSET);
    }

    /**
     * Any failure while choosing or driving the printer is wrapped in PrintingException.
     * placeOrder does not declare it, so the caller must catch it explicitly.
     */
    private void printOrderConfirmation(PlaceOrderRequest orderRequest, PlaceOrderResponse response) {
        try {
            String posPrinterSettingLabel = Workstation.currentWorkstation().getPosPrinter();
            boolean draftPrinter = PrintUtils.isDraftPrinter(posPrinterSettingLabel);
            PosPrinter printer = getPosPrinter(posPrinterSettingLabel, draftPrinter);
            ThermPaperOrderConfirmationPrint
                    confirmationPrint = new ThermPaperOrderConfirmationPrint(printer, orderRequest, response);
            confirmationPrint.performPrint(!draftPrinter);
        } catch (Exception e) {
            throw new PrintingException(e);
        }
    }

    /**
     * A draft printer is built from the workstation's printer setting. Otherwise a report builder
     * with an empty parameter map is used.
     */
    private PosPrinter getPosPrinter(String posPrinter, boolean draftPrinter) {
        return draftPrinter
                ? new DraftPrint(posPrinter)
                : new MgPosFastReportBuilder(new HashMap<>());
    }

    /**
     * Steps forward one next work day, or two when the hour is 13 or later. An order at 12:59
     * takes one step and one at 13:00 takes two.
     */
    public static Date getEstimatedDeliveryDate(Date orderTimestamp) {
        boolean isAfter13 = DateUtils.getHourOfDay(orderTimestamp) >= SAME_DAY_ORDER_PROCESSING_HOUR_LIMIT;
        Date nextWorkDay = DateUtils.getNextWorkDay(orderTimestamp);
        if (isAfter13) {
            nextWorkDay = DateUtils.getNextWorkDay(nextWorkDay);
        }

        return nextWorkDay;
    }

    /**
     * Holds the caller's map by reference, not a copy, so later edits to that map show through
     * here.
     */
    public static class WsOrderDetails {
        private Map<Product, Quantity> orderedProducts;
        private String orderNote;
        private PlaceOrderResponse mgOrderData;
        private boolean urgent;

        public WsOrderDetails(Map<Product, Quantity> orderedProducts, String orderNote, boolean urgent) {
            this.orderedProducts = orderedProducts;
            this.orderNote = orderNote;
            this.urgent = urgent;
        }

        public Map<Product, Quantity> getOrderedProducts() {
            return orderedProducts;
        }

        public String getOrderNote() {
            return orderNote;
        }

        public boolean isUrgent() {
            return urgent;
        }

        public boolean isEmpty() {
            return orderedProducts.isEmpty();
        }

        public PlaceOrderResponse getMgOrderData() {
            return mgOrderData;
        }

        public void setMgOrderData(PlaceOrderResponse data) {
            mgOrderData = data;
        }

        /**
         * A response without an order number counts as not placed, even though the call returned.
         */
        public boolean isOrderPlaced() {
            return mgOrderData != null && mgOrderData.getOrderNumber() != null;
        }
    }
}
