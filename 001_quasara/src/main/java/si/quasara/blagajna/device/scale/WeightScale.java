/*
 * Wraps the external scale library behind a lazily created singleton configured from the current
 * workstation. The constructor builds the library scale for the configured type, initialises it on
 * the configured port, optionally attaches the scale's customer display and subscribes to sales
 * begin and finish events. Callers weigh through getWeighingResult, which converts the unit price
 * to a price per gram and the packaging weight to grams, retries once when no result arrives, and
 * turns library exceptions into UserException with localized text. The display methods pass
 * formatted money and order line values on to the scale's display.
 */
package si.quasara.blagajna.device.scale;

import gnu.io.PortInUseException;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.TooManyListenersException;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.touchscreen.ManualAmount;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;
import si.quasara.wightscale.NoResultException;
import si.quasara.wightscale.Scale;
import si.quasara.wightscale.ScaleTypes;
import si.quasara.wightscale.TareOnScaleNotSupportedException;
import si.quasara.wightscale.WeighingMetric;
import si.quasara.wightscale.WeightScaleException;
import si.quasara.wightscale.WeightScaleLockedException;
import si.quasara.wightscale.WeightScaleUnstableException;
import si.quasara.wightscale.validation.InvalidLibraryException;

public class WeightScale {

  private static final Logger LOG = Logger.getLogger(WeightScale.class);
  /**
   * Passed to the library's init. A mismatch surfaces as InvalidLibraryException, which the
   * constructor rethrows outside development mode.
   */
  public static final String EXPECTED_WEIGHING_LIB_CHECKSUM = "f453ce4cbbd34969425171aad5bbcf5b";

  /**
   * Assigned only after the constructor returns, so a failed construction leaves it null and the
   * next getInstance call tries again.
   */
  private static WeightScale instance;


  private final Scale scale;


  private WeightScale() {
    ScaleTypes scaleType = getScaleType();
    scale = scaleType.createInstance();

    String comPortName = Workstation.currentWorkstation().getWeightscalePort();
    try {
      scale.init(
          LOG,
          scaleType,
          comPortName,
          ErrorHandlerFactory.createHandler(scale),
          Workstation.currentWorkstation().getWeightscaleDialogAutoCloseSeconds(),
          EXPECTED_WEIGHING_LIB_CHECKSUM);
      // The customer display is attached only when a display type is configured. The open or
      // closed label is drawn at once so it matches the current sales state before any event
      // arrives.
      if (Workstation.currentWorkstation().getPosDisplayType() != null) {
        scale.initPosDisplay(Workstation.currentWorkstation().getPosDisplayPort());
        showSalesStatusOnPosDisplay();
      }
      // Reached only when init succeeded. If a library checksum failure is tolerated in
      // development mode, this line is skipped and the display gets no later sales updates.
      BroadcastingSystem.getInstance().addListener(new MyBroadcastListener());
    } catch (PortInUseException e) {
      throw new UserException(I18n.i18n(
          "WeightScale.DeviceInUse",
          "Communication with the weight scale failed. Device {0} is in use by another application!",
          comPortName));
    } catch (IOException e) {
      throw new UserException(e, I18n.i18n("WeightScale.IOException", "Communication with the weight scale failed. Could not initialize weight scale."));
    } catch (TooManyListenersException e) {
      throw new UserException(e, I18n.i18n("WeightScale.CannotInstallListener",
          "Communication with the weight scale failed. Cannot install listener on weight scale device {0}", comPortName));
    } catch (WeightScaleException e) {
      throw new UserException(e, e.getMessage());
    } catch (InvalidLibraryException e) {
      // ignorira napako pri razvoju
      if (!Application.isDevelopmentMode()) {
        throw e;
      }
    }
  }


  /**
   * Refreshes the open or closed label when sales begin or finish; all other event types fall
   * through the switch untouched.
   */
  private class MyBroadcastListener implements BroadcastListener {

    @Override
    public void eventReceived(BroadcastEvent event) {
      switch (event.getType()) {
        case BEGIN_SALES:
        case FINISH_SALES:
          if (Workstation.currentWorkstation().getPosDisplayType() != null) {
            showSalesStatusOnPosDisplay();
          }
          break;
      }
    }
  }


  public void showSalesStatusOnPosDisplay() {
    scale.showLabelOnPosDisplay(SalesIntervalManager.isSellingInProgress() ? "ODPRTO" : "ZAPRTO");
  }


  public void showNonWeighingProductOnPosDisplay(OrderLine orderLine, Money total) {
    // && binds tighter than ||, so a manually entered amount is always shown, even without a
    // catalog product. A catalog product sold by weighing is shown only when its amount was
    // entered manually. For manual amounts, the price gets "/" plus the metric code and the
    // quantity gets an "R" suffix.
    boolean isManuallyEnteredAmount = orderLine.getQuantity().getAmount() instanceof ManualAmount;
    if (orderLine.getCatalogProduct() != null
        && (!orderLine.getCatalogProduct().isSoldByWeighing()) || isManuallyEnteredAmount) {
      scale.showNonWeighingProductOnPosDisplay(orderLine.getProductName(),
          I18n.i18n(orderLine.getGrossUnitPrice()) + (isManuallyEnteredAmount ? "/" + orderLine.getQuantity().getMetric().getCode() : ""),
          I18n.i18n(orderLine.getQuantity(), true) + (isManuallyEnteredAmount ? "R" : ""),
          I18n.i18n(orderLine.getGrossTotalWithBothDiscounts()),
          I18n.i18n(total));
    }
  }


  private static ScaleTypes getScaleType() {
    return ScaleTypes.fromDeviceType(Workstation.currentWorkstation().getWeightscaleType());
  }


  /**
   * Checks configuration only and never touches the device.
   */
  public static boolean isEnabled() {
    return Workstation.currentWorkstation().getWeightscaleType() != null;
  }


  /**
   * getInstance either returns an instance or throws, so this yields true or propagates the
   * constructor's exception. The first call also creates and initialises the scale.
   */
  public static boolean isActive() {
    return getInstance() != null;
  }


  /**
   * Normalises inputs before weighing. For example, a price of 7.50 per kg becomes 0.0075000 per
   * gram, and a 0.25 kg package becomes 250 grams of tare.
   */
  public Scale.Result getWeighingResult(
      String productName, Money grossUnitPrice, Quantity packagingWeight, Metric metric, Money orderTotal, JComponent parent) {
    return getWeighingResult(
        productName, calculatePricePerGram(grossUnitPrice, metric), getTareWeightGrams(packagingWeight), metric, orderTotal,
        parent);
  }


  public void showFinalAmountOnPosDisplay(Money total) {
    scale.showFinalAmountOnPosDisplay(I18n.i18n(total));
  }


  public void showIntermediateAmountOnPosDisplay(Money total) {
    scale.showIntermediateAmountOnPosDisplay(I18n.i18n(total));
  }


  /**
   * Keeps seven decimals with half-up rounding so sub-cent per-gram prices survive; 7.50 / 1000
   * gives 0.0075000. A metric that is neither gram nor kg throws InvalidWeightMetricException.
   */
  private BigDecimal calculatePricePerGram(Money grossUnitPrice, Metric metric) {
    if (metric.isGram()) {
      return grossUnitPrice.getAmount();
    } else if (metric.isKg()) {
      return grossUnitPrice.getAmount().divide(new BigDecimal(1000), 7, BigDecimal.ROUND_HALF_UP);
    } else {
      throw new InvalidWeightMetricException(metric);
    }
  }


  /**
   * Plain weighing with no product context: zero price and tare, a null metric (weighed as grams
   * by toWeighingMetric) and a zero order total.
   */
  public Scale.Result getWeighingResult() {
    return getWeighingResult(null, BigDecimal.ZERO, 0, null, Money.ZERO, null);
  }


  /**
   * A NoResultException on the first read gets exactly one retry after a 200 ms pause. A second
   * NoResultException becomes a UserException naming the port in the form shown by getPortName.
   */
  public Scale.Result getWeighingResult(
      String productName, BigDecimal grossPricePerGram, int packagingWeightGrams, Metric metric,
      Money orderTotal, JComponent parent) {
    try {
      try {
        return getGrossWeightInGramsInternal(
            productName, grossPricePerGram, packagingWeightGrams, metric, orderTotal, parent);
      } catch (NoResultException ex) {
        Thread.sleep(200);
        return getGrossWeightInGramsInternal(
            productName, grossPricePerGram, packagingWeightGrams, metric, orderTotal, parent);
      }
    } catch (NoResultException ex) {
      throw new UserException(ex, I18n.i18n("WeightScale.CanNotGetWeightFromScale", "Can not get weight from scale. Please check communication port {0}!", getPortName()));
    } catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    }
  }


  private Scale.Result getGrossWeightInGramsInternal(
      String productName, BigDecimal grossPricePerGram, int packagingWeightGrams, Metric metric,
      Money orderTotal, JComponent parent) throws NoResultException {
    try {
      // A null order total is sent to the library as zero.
      BigDecimal myOrderTotal = orderTotal == null ? BigDecimal.ZERO : orderTotal.getAmount();
      return scale.getGrossWeightInGrams(productName, grossPricePerGram, packagingWeightGrams, toWeighingMetric(metric),
          myOrderTotal, parent);
    } catch (WeightScaleException e) {
      throw new UserException(e, extractMessage(e));
    } catch (WeightScaleUnstableException e) {
      throw new UserException(e, I18n.i18n("WeightScale.ScaleUnstable", "Scale in unstable. Please stabilize and repeat product selection."));
    } catch (WeightScaleLockedException e) {
      throw new UserException(e, I18n.i18n("WeightScale.ScaleLocked", "Scale in locked. Please remove weighted product from it an repeat."));
    } catch (TareOnScaleNotSupportedException e) {
      throw new UserException(e, I18n.i18n("WeightScale.TareSetOnScale", "Tare is set on scale. Please set it on product in Advantik."));
    }
  }


  /**
   * Uses the library's own message when it has one. An empty or missing message is logged with its
   * stack trace and replaced by the generic port message.
   */
  private String extractMessage(WeightScaleException e) {
    if (StringUtils.isEmptyOrNull(e.getLocalizedMessage())) {
      LOG.error("WeightScale error", e);
      return I18n.i18n("WeightScale.CanNotGetWeightFromScale", "Can not get weight from scale. Please check communication port {0}!", getPortName());
    } else {
      return e.getLocalizedMessage();
    }
  }


  /**
   * A null metric maps to grams, matching the no-argument weighing call. Anything other than gram
   * or kg throws InvalidParameterException.
   */
  private WeighingMetric toWeighingMetric(Metric metric) {
    if (metric == null) {
      return WeighingMetric.G;
    } else if (metric.isGram()) {
      return WeighingMetric.G;
    } else if (metric.isKg()) {
      return WeighingMetric.KG;
    } else {
      throw new InvalidParameterException("Can weigh metric " + metric.getCode());
    }
  }


  /**
   * Turns serial device paths into names for user messages: /dev/ttyS0 to /dev/ttyS3 become COM1
   * to COM4, other ttyS numbers keep the raw path, and any path containing /dev/ttyUSB shows as
   * USB. Matching uses contains, not a prefix test.
   */
  private String getPortName() {
    String port = Workstation.currentWorkstation().getWeightscalePort();
    if (port.contains("/dev/ttyS")) {
      switch (port.replace("/dev/ttyS", "")) {
        case "0":
          return "COM1";
        case "1":
          return "COM2";
        case "2":
          return "COM3";
        case "3":
          return "COM4";
        default:
          return port;
      }
    } else if (port.contains("/dev/ttyUSB")) {
      return "USB";
    } else {
      return port;
    }
  }


  /**
   * Grams are recognised by the code "g" and kilograms by isKg. intValue drops any fraction, so
   * 12.7 g gives 12 and 0.2505 kg gives 250. Other metrics throw InvalidWeightMetricException.
   */
  private int getTareWeightGrams(Quantity packagingWeight) {
    Metric metric = packagingWeight.getMetric();
    String metricCode = metric.getCode();
    if (metricCode.equals("g")) {
      return packagingWeight.getAmount().intValue();
    } else if (metric.isKg()) {
      return packagingWeight.getAmount().multiply(new BigDecimal("1000")).intValue();
    }

    throw new InvalidWeightMetricException(metric);
  }


  /**
   * The first call runs the constructor, which initialises the device. Any exception it throws
   * propagates to the caller and leaves no instance stored.
   */
  public static WeightScale getInstance() throws BusinessException {
    if (instance == null) {
      instance = new WeightScale();
    }
    return instance;
  }
}
