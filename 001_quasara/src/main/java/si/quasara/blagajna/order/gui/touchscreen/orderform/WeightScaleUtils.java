/*
 * Reads weights from the configured scale and shows the weighing-result dialog. getNetWeight acts
 * only when the scale is enabled and the product is sold by weighing. It passes the product's
 * tare, unit price, metric and order total to the scale, then converts the result's net grams into
 * the product's metric. It returns null when the scale is off or inactive, the product is not
 * weighed, the weighing yields no result, or a general error has been shown to the user. The
 * dialog helpers wrap their arguments in a WeightScaleDialogData and make the dialog visible.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.math.BigDecimal;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.device.scale.InvalidWeightMetricException;
import si.quasara.blagajna.device.scale.WeightScale;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.ProductUtils;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.wightscale.Scale;
import si.quasara.wightscale.WeightScaleLockedException;
import si.quasara.wightscale.WeightScaleUnstableException;

public class WeightScaleUtils {
    /**
     * The result is an amount in the product's own metric (grams or kilograms), or null when no
     * weight was obtained.
     */
    public static BigDecimal getNetWeight(CatalogProduct catalogProduct, Money grossUnitPrice, boolean warnIfScaleNotActive, Money orderTotal, TouchScreenSalesOrderForm parentComponent) {

        if (WeightScale.isEnabled() && catalogProduct.isSoldByWeighing()) {

            // The tare comes from the product type and is handed to the scale along with the price
            // and metric.
            Quantity tareWeight = ProductUtils.getTareWeight(catalogProduct.getProductType());

            if (WeightScale.isActive()) {
                try {
                    Metric metric = catalogProduct.getProductType().getMetric();
                    Scale.Result result =
                        WeightScale.getInstance().getWeighingResult(
                            catalogProduct.getName(),
                            grossUnitPrice,
                            tareWeight,
                            metric,
                            orderTotal,
                            parentComponent
                        );
                    // A null result returns null without showing any message.
                    if (result == null) {
                        return null;
                    } else {
                        // A zero gross weight is raised as ResultZeroException. Because that type
                        // is a Throwable and not an Exception, it skips the generic catch and
                        // reaches the second one, which turns it into a UserException asking for a
                        // retry.
                        if (result.getGrossWeightInGrams() == 0) {
                            throw new ResultZeroException();
                        }
                        return convertToQuantity(metric, result.calculateNetWeightInGrams()).getAmount();
                    }
                } catch (Exception e) {
                    // unstable or locked scale errors are passed on to the caller
                    if (e.getCause() != null && (e.getCause() instanceof WeightScaleUnstableException || e.getCause() instanceof WeightScaleLockedException)) {
                        throw e;
                    } else {
                        // Any other exception is shown as a warning dialog, and the method then
                        // falls through to return null.
                        showMessageDialog(parentComponent, e.getLocalizedMessage());
                    }
                } catch (ResultZeroException e) {
                    throw new UserException(I18n.i18n("WeightScaleUtils.ResultZeroMessage", "Weight scale returned zero weight as result. Retry weighing."));
                }
            } else {
                // With the scale inactive, the user is warned only when the caller asks for it,
                // and null is returned.
                warnIfScaleNotActive(warnIfScaleNotActive, parentComponent);
            }
        }
        return null;
    }

    @NotNull
    private static Quantity convertToNetQuantity(Metric metric, Scale.Result result) {
        if (metric.isGram()) {
            return new Quantity(new BigDecimal(result.calculateNetWeightInGrams()), metric);
        } else if (metric.isKg()) {
            return new Quantity(new BigDecimal(result.calculateNetWeightInGrams())
                .divide(new BigDecimal(1000), 3, BigDecimal.ROUND_HALF_UP), metric);
        } else {
            throw new InvalidWeightMetricException(metric);
        }
    }

    @NotNull
    private static Quantity convertToQuantity(Metric metric, int weightInGrams) {
        if (metric.isGram()) {
            return new Quantity(new BigDecimal(weightInGrams), metric);
        } else if (metric.isKg()) {
            return new Quantity(new BigDecimal(weightInGrams)
                .divide(new BigDecimal(1000), 3, BigDecimal.ROUND_HALF_UP), metric);
        } else {
            throw new InvalidWeightMetricException(metric);
        }
    }

    /**
     * Passes a null total price, so the dialog data computes the total from the unit price and the
     * net weight.
     */
    public static void showWeightScaleDialog(CatalogProduct catalogProduct, Quantity packagingWeight, Quantity weightFromScale, TouchScreenSalesOrderForm parentComponent, boolean manuallyEntered) {
        showWeightScaleDialog(catalogProduct, packagingWeight, weightFromScale, null, parentComponent, manuallyEntered);
    }

    /**
     * The weight passed here is stored in the data object as the scale weight, and the data object
     * subtracts packagingWeight from it when it shows the net weight.
     */
    private static void showWeightScaleDialog(CatalogProduct catalogProduct, Quantity packagingWeight, Quantity netWeight, Money totalPrice, TouchScreenSalesOrderForm parentComponent, boolean manuallyEntered) {
        WeightScaleDialog dialog = new WeightScaleDialog(
            parentComponent,
            new WeightScaleDialogData(
                catalogProduct,
                packagingWeight,
                netWeight,
                totalPrice,
                manuallyEntered
            )
        );
        dialog.setVisible(true);
    }

    /**
     * Returns the raw gross grams of the current scale reading with no tare applied. It returns
     * null when the scale is inactive.
     */
    public static Integer getGrossWeightInGrams(boolean warnIfScaleNotActive, JComponent parentComponent) {
        if (WeightScale.isActive()) {
            return WeightScale.getInstance().getWeighingResult().getGrossWeightInGrams();
        } else {
            warnIfScaleNotActive(warnIfScaleNotActive, parentComponent);
        }
        return null;
    }

    private static void warnIfScaleNotActive(boolean warnIfScaleNotActive, JComponent parentComponent) {
        if (warnIfScaleNotActive) {
            showMessageDialog(parentComponent, I18n.i18n("TouchScreenSalesOrderForm.WeightScaleNotActiveMessage", "Weight could not be read from the scale, you will have to enter it manually!"));
        }
    }

    /**
     * All warnings from this class share the "Weight could not be read" title and warning type.
     */
    private static void showMessageDialog(JComponent parentComponent, String message) {
        MgOptionPane.showMessageDialog(parentComponent, message,
            I18n.i18n("TouchScreenSalesOrderForm.WeightScaleNotActiveTitle", "Weight could not be read"), MgOptionPane.MessageType.WARNING_MESSAGE);
    }

    /**
     * Extends Throwable on purpose, so that catch (Exception e) in getNetWeight does not swallow
     * it.
     */
    private static class ResultZeroException extends Throwable {
    }
}
