/*
 * Lists the products available for a VAT number and places an order for a product-to-quantity map
 * through a web service client, then optionally prints a confirmation slip. The constructor gets
 * the client once, and each later call reuses it with the stored VAT number. placeOrder builds a
 * request from the default party, the organization unit's receipt header and the current user,
 * adds one line per ordered product, sends it, and stores the response in the WsOrderDetails it
 * was given. WsOrderDetails holds the caller's input and then the response, so the caller can read
 * the order number even if printing fails.
 */
package si.quasara.blagajna.order.wsorder;

import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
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
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.PrintingException;
import si.quasara.common.util.StringUtils;

public class ThermPaperOrderHelper {
  /**
   * Hour of day at or past which an order counts as late in getEstimatedDeliveryDate.
   */
  public static final int SAME_DAY_ORDER_PROCESSING_HOUR_LIMIT = 13;

  private AdvantikProxyWebService webService;
  private String vatNumber;

  private final Charset CHARSET = Charset.forName("UTF-8");

  /**
   * Getting the client can fail on key store or TLS setup, so those checked exceptions surface
   * here rather than on the first service call.
   */
  public ThermPaperOrderHelper(String vatNumber) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
    this.vatNumber = vatNumber;
    webService = provideWebService();
  }

  private AdvantikProxyWebService provideWebService() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
    return AdvantikProxyClient.getAdvantikProxyWebService();
  }

  public List<Product> getAvailableProducts() throws UnexpectedApiException {
    return webService.getAvailableProducts(vatNumber);
  }

  /**
   * The response is stored in orderDetails before printing, so a PrintingException thrown after a
   * successful order still leaves getMgOrderData populated.
   */
  public void placeOrder(WsOrderDetails orderDetails, boolean printOrderConfirmation) throws UnexpectedApiException {
    Map<Product, Quantity> orderedProducts = orderDetails.getOrderedProducts();

    Party defaultParty = Party.defaultParty();
    User user = User.currentUser();
    String usersPublicName = user.getPublicName();
    // The check comes before the request is built, so no order is sent for a user without a public
    // name.
    if(StringUtils.isEmptyOrNull(usersPublicName)){
      throw new UserException(I18n.i18n("ThermPaperOrderHelper.UsersPublicNameNotSet", "User {0} does not have public name set. This is necessary to place order.", new Object[]{user.getUsername()}));
    }
    // The timestamp is the moment of the call. Each text field is encoded to UTF-8 and decoded
    // again with toDesiredCharset before it goes into the request.
    PlaceOrderRequest orderRequest = new PlaceOrderRequest(
        new Date(),
        "",
        defaultParty.getVatNumber(),

        toDesiredCharset(defaultParty.getName().getBytes(CHARSET)),
        toDesiredCharset(OrganizationUnitSettings.getInstance().getReceiptHeader().getBytes(CHARSET)),
        toDesiredCharset(usersPublicName.getBytes(CHARSET)),

        user.getId(),
        toDesiredCharset(orderDetails.getOrderNote().getBytes(CHARSET)),
        orderDetails.isUrgent()
    );

    // One request line per map entry. With a HashMap the lines come out in no fixed order.
    for (Product product : orderedProducts.keySet()) {
      Quantity qty = orderedProducts.get(product);
      PlaceOrderRequestLine line = new PlaceOrderRequestLine(product, qty, "");
      orderRequest.addLine(line);
    }

    PlaceOrderResponse response = webService.placeOrder(orderRequest);
    orderDetails.setMgOrderData(response);

    if (printOrderConfirmation) {
      printOrderConfirmation(orderRequest, response);
    }
  }

  @NotNull
  private String toDesiredCharset(byte[] bytes) {
    return new String(bytes, CHARSET);
  }

  private void printOrderConfirmation(final PlaceOrderRequest orderRequest, final PlaceOrderResponse response) {
    // Any Exception here, including runtime ones from the workstation or printer lookup, is
    // rethrown as PrintingException so callers can tell a printing failure from an ordering
    // failure.
    try {
      String posPrinterSettingLabel = Workstation.currentWorkstation().getPosPrinter();
      boolean draftPrinter = PrintUtils.isDraftPrinter(posPrinterSettingLabel);

      PosPrinter printer = getPosPrinter(posPrinterSettingLabel, draftPrinter);
      ThermPaperOrderConfirmationPrint confirmationPrint = new ThermPaperOrderConfirmationPrint(printer, orderRequest, response);

      // Passes true only when the printer is not a draft printer.
      confirmationPrint.performPrint(!draftPrinter);

    } catch (Exception e) {
      throw new PrintingException(e);
    }
  }

  /**
   * A draft printer is built from the settings label. Otherwise a report builder is used with an
   * empty parameter map.
   */
  private PosPrinter getPosPrinter(String posPrinter, boolean draftPrinter) {
    return draftPrinter
        ? new DraftPrint(posPrinter)
        : new MgPosFastReportBuilder(new HashMap<>());
  }

  //region Helper classes
  public static class WsOrderDetails {
    private Map<Product, Quantity> orderedProducts;
    private String orderNote;
    /**
     * Stays null until placeOrder stores the service response.
     */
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

    /**
     * Looks only at the product map. A note without products still counts as empty.
     */
    public boolean isEmpty() {
      return orderedProducts.isEmpty();
    }

    public PlaceOrderResponse getMgOrderData() {
      return mgOrderData;
    }

    public void setMgOrderData(PlaceOrderResponse data) {
      this.mgOrderData = data;
    }

    /**
     * An order counts as placed only when there is a response and that response carries an order
     * number.
     */
    public boolean isOrderPlaced() {
      return mgOrderData != null && mgOrderData.getOrderNumber() != null;
    }
  }
  //endregion

  // Orders placed at 13:00 or later are delivered one work day later.
  public static Date getEstimatedDeliveryDate(Date orderTimestamp) {
    // Hour 13 onward counts as late, so an order on Monday at 12:59 gets Tuesday and one at 13:00
    // gets Wednesday (two work days on).
    boolean isAfter13 = DateUtils.getHourOfDay(orderTimestamp) >= SAME_DAY_ORDER_PROCESSING_HOUR_LIMIT;
    Date nextWorkDay = DateUtils.getNextWorkDay(orderTimestamp);
    if (isAfter13) {
      nextWorkDay = DateUtils.getNextWorkDay(nextWorkDay);
    }
    return nextWorkDay;
  }

}
