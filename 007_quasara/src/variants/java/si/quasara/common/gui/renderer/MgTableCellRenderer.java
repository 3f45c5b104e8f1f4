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

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.i18n.DateFormatKey;

/**
 * Formats dates, booleans and decimals, and can append a suffix, paint negatives red and blank out
 * repeated values. Alignment follows the value type unless set explicitly.
 */
public class MgTableCellRenderer extends LocalizedTableCellRenderer
{
	private DateFormat dateFormat;

	private Integer minFractionDigits;
	
	/** Should plus sign be displayed for positive values. Minus sign is always displayed.*/
	private boolean plusSignVisible;
	
	/**
	 * -1 means alignment is chosen per value from its type.
	 */
	private int horizontalAlignment = -1;
	
	private boolean negativeValuesPaintedRed = false;
	
	/** Should we display empty cell if values of this and above cell (in same column) are same. Defaults to false. */
	private boolean displayEmptyCellWhenValueSameAsPreviousRow = false;

	/** Text get appended at the end of the text already in a cell */
	private String suffix;
	

	public MgTableCellRenderer()
	{
		this(I18n.getDateFormat(DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD));
	}


	public MgTableCellRenderer(DateFormat dateFormat)
	{
		this(dateFormat, -1); // -1 tells to determine alignment in getTableCellRendererComponent() method
	}


	public MgTableCellRenderer(DateFormat dateFormat, int horizontalAlignment)
	{
		this.dateFormat = dateFormat;
		this.horizontalAlignment = horizontalAlignment;
	}


	public MgTableCellRenderer(String suffix, int horizontalAlignment)
	{
		this.suffix = suffix;
		this.horizontalAlignment = horizontalAlignment;
	}


	public MgTableCellRenderer(int minFractionDigits)
	{
		this.minFractionDigits = minFractionDigits;
	}


	public MgTableCellRenderer(boolean negativeValuesPaintedRed)
	{
		this.negativeValuesPaintedRed = negativeValuesPaintedRed;
	}


	public boolean isNegativeValuesPaintedRed()
	{
		return negativeValuesPaintedRed;
	}


	public void setNegativeValuesPaintedRed(boolean negativeValuesPaintedRed)
	{
		this.negativeValuesPaintedRed = negativeValuesPaintedRed;
	}


	public boolean isPlusSignVisible()
	{
		return plusSignVisible;
	}


	public void setPlusSignVisible(boolean plusSignVisible)
	{
		this.plusSignVisible = plusSignVisible;
	}


	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// We display empty cell if same value is above
		if (displayEmptyCellWhenValueSameAsPreviousRow && row > 0 && value != null)
		{
			// Row and column are view indices, so the comparison follows the order shown on
			// screen. A repeated value is blanked to null, which also skips formatting and the
			// suffix.
			Object previousValue = table.getValueAt(row - 1, column);
			if (value.equals(previousValue))
			{
				value = null;
			}
		}
		
		// Decided from the original type, before formatting turns numbers into Strings that would
		// otherwise align left.
		boolean shouldBeRightAligned = shouldBeRightAligned(value);

		boolean shouldBeRed = false;
		if (value instanceof Date)
		{
			value = (dateFormat != null ? dateFormat : I18n.getDateFormat(DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD)).format(value);
		}
		else if (value instanceof String)
		{
			if (((String)value).contains("\n")) // if value is a String that contains enter char, remove it and replace with a comma
			{
				// Trimming first keeps a trailing newline from leaving a dangling comma. For
				// example, "a\nb\n" becomes "a, b".
				value = ((String)value).trim().replace("\n", ", ");
			}
		}
		else if (value instanceof Boolean)
		{
			value = I18n.i18n((Boolean)value);
		}
		else if (value instanceof BigDecimal)
		{
			// Only strictly negative values turn red, never zero. Red applies only to BigDecimal,
			// Quantity and Money, and only when the flag is set.
			if (isNegativeValuesPaintedRed() && ((BigDecimal)value).signum() == -1)
				shouldBeRed = true;

			// plusSignVisible takes effect only together with minFractionDigits.
			if (minFractionDigits == null)
			{
				value = I18n.i18n(((BigDecimal)value));
			}
			else
			{
				value = I18n.i18n(((BigDecimal)value), minFractionDigits, plusSignVisible);
			}
		}
		else if (value instanceof Quantity)
		{
			if (isNegativeValuesPaintedRed() && ((Quantity)value).isNegative())
			{
				shouldBeRed = true;
			}
		}
		else if (value instanceof Money)
		{
			if (isNegativeValuesPaintedRed() && ((Money)value).isNegative())
			{
				shouldBeRed = true;
			}
		}
		
		// The suffix is added after formatting. For example, "5" with suffix " kg" shows "5 kg".
		if (suffix != null && value != null)
		{
			value = value + suffix;
		}

		Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (component instanceof JLabel)
		{
			JLabel label = (JLabel)component;
			if (horizontalAlignment != -1)
			{
				label.setHorizontalAlignment(horizontalAlignment);
			}
			else if (shouldBeRightAligned)
			{
				label.setHorizontalAlignment(RIGHT);
			}
			else
			{
				label.setHorizontalAlignment(LEFT);
			}
			
			if (shouldBeRed)
			{
				label.setForeground(Color.RED);
			}
			else
			{
				// The foreground is reset on every call because the same component may be reused
				// for other cells. Otherwise a red cell's colour would carry over.
				label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			}
		}

		return component;
	}


	/**
	 * @return true if table cell showing given value should be right aligned rather than left
	 */
	public static boolean shouldBeRightAligned(Object value)
	{
		return value instanceof Quantity || value instanceof Money || value instanceof Number || value instanceof Discount || value instanceof TaxType || value instanceof Duration;
	}


	/**
	 * @param clazz cell value class
	 * @return true if table cell showing value of the given class should be right aligned rather than left
	 */
	public static boolean shouldBeRightAligned(Class clazz)
	{
		// Unlike the value-based check, this list has no Duration. isAssignableFrom also matches
		// subclasses such as Integer or BigDecimal for Number.
		final Class[] rightAlignedClasses = new Class[]{Quantity.class, Money.class, Number.class, Discount.class, TaxType.class};

		Set<Class> rightAlignedClassesSet = new HashSet<Class>(Arrays.asList(rightAlignedClasses));

		for (Class rightAlignedClass : rightAlignedClassesSet)
		{
			if (rightAlignedClass.isAssignableFrom(clazz))
			{
				return true;
			}
		}

		return false;
	}


}
