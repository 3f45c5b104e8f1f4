/*
 * Decimal field for percentages: after the superclass is set up, each constructor right-aligns the
 * text and sets a "%" suffix.
 */
package si.quasara.common.gui.mgwidget;

import java.math.BigDecimal;

import javax.swing.SwingConstants;

/**
 * A field for percentage-like values.
 *
 */
public class JPercentageField extends MgDecimalField {

    public JPercentageField() {
        // Without a given width, the field is 5 columns wide.
        setColumns(5);
        initAlignmentAndSuffix();
    }

    public JPercentageField(BigDecimal value, int columns) {
        super(value, columns);
        initAlignmentAndSuffix();
    }

    public JPercentageField(BigDecimal value, int columns, int maxNumberOfFractionDigits) {
        super(value, columns, maxNumberOfFractionDigits);
        initAlignmentAndSuffix();
    }

    private void initAlignmentAndSuffix() {
        setHorizontalAlignment(SwingConstants.RIGHT);
        setSuffix("%");
    }
}
