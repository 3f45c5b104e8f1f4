/*
 * Reads weights from the scale for the touch-screen sales form. getNetWeight returns null when no
 * usable scale weight exists: the scale is disabled, the product type has no packaging weight, or
 * the scale is not active. In the last case it can show a warning first. It returns zero for an
 * empty or zero reading. Otherwise it returns the reading minus the packaging, showing a summary
 * dialog first when the POS display is the dummy one. getGrossWeightInGrams returns the raw gram
 * reading, or null with the same optional warning.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import static si.quasara.blagajna.common.I18n.i18n;

import java.math.BigDecimal;

import javax.swing.JComponent;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.device.posdisplay.DummyPosDisplay;
import si.quasara.blagajna.device.posdisplay.PosDisplay;
import si.quasara.blagajna.device.scale.WeightScale;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.ProductUtils;
import si.quasara.common.gui.mgwidget.MgOptionPane;

public class WeightScaleUtils {

    public static BigDecimal getNetWeight(CatalogProduct catalogProduct, Money grossUnitPrice, boolean warnIfScaleNotActive, TouchScreenSalesOrderForm parentComponent) {
        if (!WeightScale.isEnabled()) {
            return null;
        }

        Quantity packagingWeight = ProductUtils.getPackagingWeight(catalogProduct.getProductType());
        // A product type with no packaging weight is not weighed through the scale here. A zero
        // packaging weight is still accepted, because only null stops the method.
        if (packagingWeight == null) {
            return null;
        }
        if (WeightScale.isActive()) {
            Quantity weightFromScale = WeightScale.getInstance().getGrossWeight(
                    catalogProduct.getName(),
                    grossUnitPrice,
                    packagingWeight,
                    catalogProduct.getProductType().getMetric());
            // Returning zero rather than null separates "scale read but gave nothing" from "no
            // scale weight available".
            if (weightFromScale == null || weightFromScale.isZero()) {
                return BigDecimal.ZERO;
            }
            
            // The weighing dialog is shown only when the configured POS display is a
            // DummyPosDisplay.
            if (PosDisplay.getInstance() instanceof DummyPosDisplay) {
                showWeightScaleDialog(catalogProduct, packagingWeight, weightFromScale, parentComponent);
            }
            // Example: a 0.530 reading minus 0.030 of packaging returns 0.500.
            return weightFromScale.subtract(packagingWeight).getAmount();
        } else {
            warnIfScaleNotActive(warnIfScaleNotActive, parentComponent);
            return null;
        }
    }

    private static void showWeightScaleDialog(CatalogProduct catalogProduct, Quantity packagingWeight, Quantity weightFromScale, TouchScreenSalesOrderForm parentComponent) {
        WeightScaleDialog dialog = new WeightScaleDialog(parentComponent, new WeightScaleDialogData(catalogProduct, packagingWeight, weightFromScale));
        dialog.setVisible(true);
    }

    public static Integer getGrossWeightInGrams(boolean warnIfScaleNotActive, JComponent parentComponent) {
        Integer grossWeight;
        if (WeightScale.isActive()) {
            grossWeight = WeightScale.getInstance().getGrossWeightInGrams();
        } else {
            warnIfScaleNotActive(warnIfScaleNotActive, parentComponent);
            grossWeight = null;
        }
        return grossWeight;
    }

    /**
     * Both public methods send an inactive scale here. The warning dialog appears only when the
     * caller's flag is true.
     */
    private static void warnIfScaleNotActive(boolean warnIfScaleNotActive, JComponent parentComponent) {
        if (warnIfScaleNotActive) {
            MgOptionPane.showMessageDialog(
                    parentComponent,
                    i18n("TouchScreenSalesOrderForm.WeightScaleNotActiveMessage",
                    "Weight could not be read from the scale, you will have to enter it manually!"),
                    i18n("TouchScreenSalesOrderForm.WeightScaleNotActiveTitle",
                    "Weight could not be read"),
                    MgOptionPane.MessageType.WARNING_MESSAGE);
        }
    }
}
