/*
 * Converts list values to display text before DefaultListCellRenderer sees them, and makes cells
 * taller on touch-screen-decorated lists. The static factories return anonymous subclasses that
 * override only getDisplayedText, for names, codes, code-name pairs, localized values and date
 * intervals.
 */
package si.quasara.common.gui.renderer;

import java.awt.Component;
import java.awt.Dimension;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.DefaultListCellRenderer;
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

public class MgListCellRenderer<ELEMENT> extends DefaultListCellRenderer implements StringListCellRenderer<ELEMENT> {
	private DateFormat dateFormat;

	public MgListCellRenderer() {
		this(I18n.getDateFormat(DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD));
	}

	public MgListCellRenderer(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The text, not the element, is passed to super, so the label shows what getDisplayedText
		// returns; the cast to ELEMENT is unchecked.
		JComponent component = (JComponent) super.getListCellRendererComponent(list, getDisplayedText((ELEMENT) value, index), index, isSelected, cellHasFocus);

		// On decorated lists the height is set to MIN_TOUCHABLE_SIZE, six pixels less at index -1,
		// the index JComboBox uses for its selected-value display; the computed width is kept.
		if (TouchScreenUtils.isDecorated(list)) {
			component.setPreferredSize(new Dimension(component.getPreferredSize().width,
					TouchScreenUtils.MIN_TOUCHABLE_SIZE + (index == -1 ? -6 : 0)));
		}

		return component;
	}

	@Override
	public String getDisplayedText(ELEMENT value, int index) {
        if (value instanceof Date) {
			return dateFormat.format(value);
		} else if (value instanceof Boolean) {
			return I18n.i18n((Boolean) value);
        } else if (value instanceof Localized) {
			return ((Localized) value).toLocalizedString();
        } else {
			// null gives an empty string; any other value uses its toString.
			return value == null ? "" : String.valueOf(value);
        }
	}

	public static MgListCellRenderer createNameRenderer() {
		return createNameRenderer(" ");
	}

	public static MgListCellRenderer createNameRenderer(final String nameForNullValue) {
		return new MgListCellRenderer() {
			@Override
			public String getDisplayedText(Object object, int index) {
				// NullObject.INSTANCE is shown the same as null; any other element must implement
				// HasName, or the cast throws ClassCastException.
				return object == null || object == NullObject.INSTANCE
						? nameForNullValue
						: ((HasName) object).getName();
			}
		};
	}

	public static MgListCellRenderer createCodeRenderer() {
		return new MgListCellRenderer() {
			@Override
			public String getDisplayedText(Object object, int index) {
				// A null result reaches DefaultListCellRenderer, which shows it as empty text;
				// elements must be CatalogEntity.
				return object == null || object == NullObject.INSTANCE ? null : ((CatalogEntity) object).getCode();
			}
		};
	}

	public static MgListCellRenderer createCodeNameRenderer() {
		return new MgListCellRenderer() {
			@Override
			public String getDisplayedText(Object object, int index) {
				if (object == null || object == NullObject.INSTANCE) {
					return null;
				}
				CatalogEntity catalogEntity = (CatalogEntity) object;
				// e.g. code A1 and name Milk give "A1 - Milk".
				return catalogEntity.getCode() + " - " + catalogEntity.getName();
			}
		};
	}

	public static MgListCellRenderer<Localized> createLocalizedRenderer() {
		// Nulls are shown as a single space.
		return createLocalizedRenderer(" ");
	}

	public static MgListCellRenderer<Localized> createLocalizedRenderer(final String nullText) {
		return new MgListCellRenderer<Localized>() {
			@Override
			public String getDisplayedText(Localized localized, int index) {
				return localized == null ? nullText : localized.toLocalizedString();
			}
		};
	}

	public static MgListCellRenderer<DateTimeInterval> createDateIntervalRenderer() {
		return new MgListCellRenderer<DateTimeInterval>() {
			@Override
			public String getDisplayedText(DateTimeInterval dateInterval, int index) {
				return dateInterval == null ? " " : dateInterval.toLocalizedString();
			}
		};
	}
}
