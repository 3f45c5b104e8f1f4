/*
 * Formats table cells by value type. Dates, strings, booleans and BigDecimals become text, with an
 * optional suffix, while other values reach the LocalizedTableCellRenderer superclass unchanged.
 * Alignment comes from the horizontalAlignment setting or else from the original value's type.
 * Negative BigDecimal, Quantity and Money values can be painted red, and a cell that repeats the
 * previous row's value can be shown empty.
 */
package si.quasara.common.gui.renderer;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.i18n.DateFormatKey;

public class MgTableCellRenderer extends LocalizedTableCellRenderer {
	/**
	 * Null with the suffix, int and boolean constructors; dates then use the default short format.
	 */
	private DateFormat dateFormat;
	/**
	 * null selects plain I18n formatting of BigDecimals; only the int constructor sets it.
	 */
	private Integer minFractionDigits;
	/**
	 * Has an effect only when minFractionDigits is set.
	 */
	private boolean plusSignVisible;
	// -1 means the alignment is chosen from the value type
	private int horizontalAlignment = -1;
	private boolean negativeValuesPaintedRed = false;
	private boolean displayEmptyCellWhenValueSameAsPreviousRow = false;
	private String suffix;

	public MgTableCellRenderer() {
		this(I18n.getDateFormat(DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD));
	}

	public MgTableCellRenderer(DateFormat dateFormat) {
		this(dateFormat, -1);
	}

	public MgTableCellRenderer(DateFormat dateFormat, int horizontalAlignment) {
		this.dateFormat = dateFormat;
		this.horizontalAlignment = horizontalAlignment;
	}

    public MgTableCellRenderer(String suffix, int horizontalAlignment) {
        this.suffix = suffix;
        this.horizontalAlignment = horizontalAlignment;
    }

    public MgTableCellRenderer(int minFractionDigits) {
		this.minFractionDigits = minFractionDigits;
	}

	public MgTableCellRenderer(boolean negativeValuesPaintedRed) {
		this.negativeValuesPaintedRed = negativeValuesPaintedRed;
	}

	public boolean isNegativeValuesPaintedRed() {
		return negativeValuesPaintedRed;
	}

	public void setNegativeValuesPaintedRed(boolean negativeValuesPaintedRed) {
		this.negativeValuesPaintedRed = negativeValuesPaintedRed;
	}

	public boolean isPlusSignVisible() {
		return plusSignVisible;
	}

	public void setPlusSignVisible(boolean plusSignVisible) {
		this.plusSignVisible = plusSignVisible;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		// Compares with getValueAt of the row above in view coordinates; a repeated value becomes
		// null, so it is aligned and formatted as an empty cell.
		if (displayEmptyCellWhenValueSameAsPreviousRow && row > 0 && value != null) {
			Object previousValue = table.getValueAt(row - 1, column);

			if (value.equals(previousValue)) {
				value = null;
			}
		}

		// Decided before formatting, because BigDecimals are turned into Strings below and would
		// otherwise lose right alignment.
		boolean shouldBeRightAligned = shouldBeRightAligned(value);
		boolean shouldBeRed = false;

		if (value instanceof Date) {
			value = (dateFormat != null ? dateFormat : I18n.getDateFormat(DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD)).format(value);
		} else if (value instanceof String) {
			// e.g. " a\nb " becomes "a, b".
			value = ((String) value).trim().replace("\n", ", ");
		} else if (value instanceof Boolean) {
			value = I18n.i18n((Boolean) value);
		} else if (value instanceof BigDecimal) {
			if (isNegativeValuesPaintedRed() && ((BigDecimal) value).signum() == -1) {
				shouldBeRed = true;
			}

			if (minFractionDigits == null) {
				value = I18n.i18n((BigDecimal) value);
			} else {
				value = I18n.i18n((BigDecimal) value, minFractionDigits, plusSignVisible);
			}
		} else if (value instanceof Quantity) {
			if (isNegativeValuesPaintedRed() && ((Quantity) value).isNegative()) {
				shouldBeRed = true;
			}
		} else if (value instanceof Money) {
			if (isNegativeValuesPaintedRed() && ((Money) value).isNegative()) {
				shouldBeRed = true;
			}
		}

        // Appended to any non-null value by string concatenation after formatting, e.g. Integer 12
        // with suffix " h" becomes "12 h"; blanked repeats get no suffix.
        if (suffix != null && value != null) {
            value = value + suffix;
        }

		Component component;
		component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Alignment and color are set on every call, so nothing carries over from a previously
		// rendered cell when the component is reused.
		if (component instanceof JLabel) {
			JLabel label = (JLabel) component;

			if (horizontalAlignment != -1) {
				label.setHorizontalAlignment(horizontalAlignment);
			} else if (shouldBeRightAligned) {
				label.setHorizontalAlignment(SwingConstants.RIGHT);
			} else {
				label.setHorizontalAlignment(SwingConstants.LEFT);
			}

			if (shouldBeRed) {
				label.setForeground(Color.RED);
			} else {
				label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			}
		}

		return component;
	}

	/**
	 * Tests the runtime type; null is never right aligned.
	 */
	public static boolean shouldBeRightAligned(Object value) {
		return (value instanceof Quantity) || (value instanceof  Money) || (value instanceof Number) || (value instanceof Discount) || (value instanceof TaxType) || (value instanceof Duration);
	}

	/**
	 * Also matches subclasses through isAssignableFrom, e.g. Integer.class counts through Number;
	 * the set is rebuilt on each call.
	 */
	public static boolean shouldBeRightAligned(Class clazz) {
		Set<Class> rightAlignedClasses = new HashSet<>(Arrays.asList(Quantity.class, Money.class, Number.class, Discount.class, TaxType.class, Duration.class));
		for (Class rightAlignedClass : rightAlignedClasses) {
			if (rightAlignedClass.isAssignableFrom(clazz))
				return true;
		}

		return false;
	}
}
