/*
 * Formats numbers as right-aligned percentages and passes any other value on to
 * LocalizedTableCellRenderer.
 */
package si.quasara.common.gui.table;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.SwingConstants;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.renderer.LocalizedTableCellRenderer;

/**
 * Shows a number as a percentage, for example 22 as "22,00 %", right-aligned.
 */
public class PercentageRenderer extends LocalizedTableCellRenderer {

    private final int minFractionDigits;
    private final int maxFractionDigits;

    public PercentageRenderer(int minFractionDigits, int maxFractionDigits) {
        this.minFractionDigits = minFractionDigits;
        this.maxFractionDigits = maxFractionDigits;
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    protected void setValue(Object value) {
        if (value instanceof Number) {
            // Going through toString keeps the decimal digits as printed; with maxFractionDigits
            // 2, 12.345 rounds half up to 12.35.
            BigDecimal number = new BigDecimal(value.toString()).setScale(maxFractionDigits, RoundingMode.HALF_UP);
            // The value is taken as already in percent, so 22 shows as 22 and not 2200.
            value = I18n.i18n(number, minFractionDigits) + " %";
        }
        super.setValue(value);
    }
}
