/*
 * Turns each list element into display text and hands that text, not the element, to the parent
 * renderer. getDisplayedText chooses the format by type: Date through the stored DateFormat,
 * Boolean and Localized through their localized text, anything else through String.valueOf. On
 * touch-decorated lists the cell height is raised to the minimum touchable size. The static
 * factories return anonymous subclasses that override only getDisplayedText, for named, coded,
 * localized or interval elements.
 */
package si.quasara.common.gui.renderer;

import java.awt.Component;
import java.awt.Dimension;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JList;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.data.CatalogEntity;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.HasName;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.NullObject;
import si.quasara.common.util.TouchScreenUtils;
import si.quasara.common.util.TouchableSizeProvider;

/**
 * A default in-list cell renderer for different "simple" elements.
 * Currently handles Dates, Booleans and Localized objects. Sets displayed text according to that.
 */
public class MgListCellRenderer<ELEMENT> extends MgDefaultListCellRenderer implements StringListCellRenderer<ELEMENT>
{
	/**
	 * Used only for Date elements. The no-argument constructor fills it with the zero-padded short
	 * date-time-with-seconds format.
	 */
	private DateFormat dateFormat;

	
	public MgListCellRenderer()
	{
		this(I18n.getDateFormat(DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD));
	}
	
	
	public MgListCellRenderer(DateFormat dateFormat)
	{
		this.dateFormat = dateFormat;
	}
	
	
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// Because only the text reaches the parent, a subclass changes what is shown just by
		// overriding getDisplayedText. On touch lists the width is kept and the height set to the
		// touchable minimum; index -1, which a combo box uses for its closed display, gets 6 less,
		// e.g. 40 becomes 34.
		JComponent component = (JComponent)super.getListCellRendererComponent(list, getDisplayedText((ELEMENT)value, index), index, isSelected, cellHasFocus);
		
		// Setting minimum touch screen size
		if (TouchScreenUtils.isDecorated(list))
		{
			// Touch screen - set height
			component.setPreferredSize(new Dimension(component.getPreferredSize().width, TouchableSizeProvider.getInstance().getMinTouchableSize() + (index == -1 ? -6 : 0)));
		}
		
		return component;
	}
	
	
	/** Method returns text to display for a given list element */
	@Override
	public String getDisplayedText(ELEMENT value, int index)
	{
		// Branches are tried in order; null matches no instanceof test and ends in the last
		// branch.
		if (value instanceof Date)
		{
			return dateFormat.format(value);
		}
		else if (value instanceof Boolean)
		{
			return I18n.i18n((Boolean)value);
		}
		else if (value instanceof Localized)
		{
			return ((Localized)value).toLocalizedString();
		}
		else
		{
			// Null shows as an empty string rather than the text "null".
			return value == null ? "" : String.valueOf(value);
		}
	}


	/**
	 * Null elements show as a single space.
	 */
	public static MgListCellRenderer createNameRenderer()
	{
		return createNameRenderer(" ");
	}
	
	
	public static MgListCellRenderer createNameRenderer(final String nameForNullValue)
	{
		return new MgListCellRenderer()
		{
			@Override
			public String getDisplayedText(Object object, int index)
			{
				// NullObject.INSTANCE is shown like null; every other element must implement
				// HasName, or the cast throws ClassCastException.
				return object == null || object == NullObject.INSTANCE ? nameForNullValue : ((HasName)object).getName();
			}
		}; 
	}
	

	public static MgListCellRenderer createCodeRenderer()
	{
		return new MgListCellRenderer()
		{
			@Override
			public String getDisplayedText(Object object, int index)
			{
				// Null and NullObject.INSTANCE give null text; other elements must be
				// CatalogEntity.
				return object == null || object == NullObject.INSTANCE ? null : ((CatalogEntity)object).getCode(); 
			}
		}; 
	}


	public static MgListCellRenderer createCodeNameRenderer()
	{
		return new MgListCellRenderer()
		{
			@Override
			public String getDisplayedText(Object object, int index)
			{
				if (object == null || object == NullObject.INSTANCE) {
					return null;
				}
				CatalogEntity catalogEntity = (CatalogEntity)object;
				// For example code "A1" and name "Milk" give "A1 - Milk".
				return catalogEntity.getCode() + " - " + catalogEntity.getName();
			}
		}; 
	}


	/**
	 * Returns a renderer for objects, that implement {@link Localized}. Renderer displays " " for null values.
	 */
	public static MgListCellRenderer<Localized> createLocalizedRenderer()
	{
		return createLocalizedRenderer(" ");
	}

	

	public static MgListCellRenderer<Localized> createLocalizedRenderer(final String nullText)
	{
		return new MgListCellRenderer<Localized>()
		{
			@Override
			public String getDisplayedText(Localized localized, int index)
			{
				// Only a real null gets nullText; any other element is asked for its localized
				// string.
				return localized == null ? nullText : localized.toLocalizedString();
			}
		};
	}


	public static MgListCellRenderer<DateTimeInterval> createDateIntervalRenderer()
	{
		return new MgListCellRenderer<DateTimeInterval>()
		{
			@Override
			public String getDisplayedText(DateTimeInterval dateInterval, int index)
			{
				// A null interval shows as a single space.
				return dateInterval == null ? " " : dateInterval.toLocalizedString();
			}
		};
	}
}
