/*
 * Turns a table cell value into display text, then passes it to the parent renderer and sets the
 * alignment and text colour of the label that comes back. Dates are formatted, multi-line strings
 * are flattened, and booleans and BigDecimals are localised through I18n. Quantity and Money
 * values are passed on unconverted, but can still turn the cell red. A suffix is added to whatever
 * value results. An explicit horizontal alignment overrides the automatic choice, which
 * right-aligns numeric-like types and left-aligns everything else.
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
	 * When null, each Date cell falls back to the default short date-time format at render time.
	 */
	private DateFormat dateFormat;
	private Integer minFractionDigits;
	private boolean plusSignVisible;
	// -1 means the alignment is chosen from the value type
	private int horizontalAlignment = -1;
	private boolean negativeValuesPaintedRed = false;
	private boolean displayEmptyCellWhenValueSameAsPreviousRow = false;
	private String suffix;

	/**
	 * Uses the same default format that the render path falls back to when dateFormat is null.
	 */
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

	/**
	 * dateFormat stays null here, so Date values use the default format.
	 */
	public MgTableCellRenderer(String suffix, int horizontalAlignment) {
		this.suffix = suffix;
		this.horizontalAlignment = horizontalAlignment;
	}

	/**
	 * Alignment stays -1 from the field initialiser, so it is chosen automatically.
	 */
	public MgTableCellRenderer(int minFractionDigits) {
		this.minFractionDigits = minFractionDigits;
	}

	public MgTableCellRenderer(boolean negativeValuesPaintedRed) {
		this.negativeValuesPaintedRed = negativeValuesPaintedRed;
	}

	/**
	 * Chains to the suffix constructor, so dateFormat stays null.
	 */
	public MgTableCellRenderer(int minFractionDigits, String suffix, int horizontalAlignment) {
		this(suffix, horizontalAlignment);
		this.minFractionDigits = minFractionDigits;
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
	public Component getTableCellRendererComponent(JTable table,
												   Object value, boolean isSelected, boolean hasFocus,
												   int row, int column) {
		if (displayEmptyCellWhenValueSameAsPreviousRow) {
			if (row > 0 && value != null) {
				Object previousValue = table.getValueAt(row - 1, column);
				if (value.equals(previousValue)) {
					value = null;
				}
			}
		}


		// Must be computed before value is replaced by a string: a BigDecimal turned into text
		// would otherwise be left-aligned. A cell blanked just above is null and therefore
		// left-aligned.
		boolean shouldBeRightAligned = shouldBeRightAligned(value);
		boolean shouldBeRed = false;
		if (value instanceof Date) {
			value = (dateFormat != null ? dateFormat : I18n.getDateFormat(DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD)).format(value);
		} else if (value instanceof String) {
			if (((String) value).contains("\n")) {
				// Trimming first drops the leading and trailing newlines, so "a\nb\n" becomes
				// "a\nb" and then "a, b", with no trailing separator.
				value = ((String) value).trim().replace("\n", ", ");
			}
		} else if (value instanceof Boolean) {
			value = I18n.i18n((Boolean) value);
		} else if (value instanceof BigDecimal) {
			// Only signum -1 counts, so zero is never painted red.
			if (isNegativeValuesPaintedRed() && ((BigDecimal) value).signum() == -1) {
				shouldBeRed = true;
			}
			// minFractionDigits is set only by the int constructors, and plusSignVisible is
			// honoured only in the else branch.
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
			if (isNegativeValuesPaintedRed()) {
				if (((Money) value).isNegative()) {
					shouldBeRed = true;
				}
			}
		}
		// The concatenation produces a String in every case, so a Quantity or Money reaches the
		// parent as its toString() plus the suffix, not as the object.
		if (suffix != null && value != null) {
			value = value + suffix;
		}
		Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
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
				// The colour is reset explicitly, so a red set for an earlier negative cell does
				// not stay on a label that the parent returns again.
				label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			}
		}
		return component;
	}

	/**
	 * Number covers BigDecimal as well as the boxed primitives.
	 */
	public static boolean shouldBeRightAligned(Object value) {
		return
				value instanceof Quantity ||
				value instanceof Money ||
				value instanceof Number ||
				value instanceof Discount ||
				value instanceof TaxType ||
				value instanceof Duration;
	}

	/**
	 * isAssignableFrom also matches subclasses, so Integer.class is right-aligned through
	 * Number.class. The set is rebuilt on each call.
	 */
	public static boolean shouldBeRightAligned(Class clazz) {
		Set<Class> rightAlignedClasses = new HashSet<>(
			Arrays.asList(new Class[]{Quantity.class, Money.class, Number.class, Discount.class, TaxType.class, Duration.class})
		);
		for (Class rightAlignedClass : rightAlignedClasses) {
			if (rightAlignedClass.isAssignableFrom(clazz)) {
				return true;
			}
		}
		return false;
	}

}
