/*
 * Backs filter panels that list inventory entry summaries: getList builds an InventoryEntriesModel
 * from the given session, the subclass's filter data and the result limit, and returns that
 * model's list. Subclasses supply the filter data, selected catalog, date and deleted-products
 * checkbox hook, and can use the month-end helper to stretch a chosen date.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;

public abstract class InventoryEntriesFilterForm
		extends JFilter<InventoryEntriesForm.InventoryEntrySummary> {

	@Override
	public Collection<InventoryEntriesForm.InventoryEntrySummary> getList(Session session, Integer maxResults) {
		InventoryEntriesModel model =
				new InventoryEntriesModel(session, getFilterData(), maxResults);
		return model.getList();
	}

	public abstract InventoryEntrySearchData getFilterData();

	public abstract Catalog getSelectedCatalog();

	public abstract Date getDate();

	public abstract void addDeletedProductsCheckboxListener(ItemListener listener);

	/**
	 * If selected date is last day of month without set time in date value, user is asked to confirm if he wants
	 * selected day end of the day.
	 */
	protected Date correctLastDayInMonthTimeIfNeeded(Date date) {
		// A null date, or one already at end of day ignoring seconds, returns unchanged without
		// showing the dialog.
		if (date != null && DateUtils.isLastDayOfMonth(date) && !DateUtils.isEndOfTheDayWithoutSeconds(date)) {
			MgOptionPaneAnswer answer =
					MgOptionPane.showConfirmDialog(this,
							I18n.i18n("InventoryEntriesFilterForm.LastDayInMonthSelectedDialog.Content",
									"Last day of month is selected. Do you want to include whole day?"),
							I18n.i18n("InventoryEntriesFilterForm.LastDayInMonthSelectedDialog.Title",
									"Date selection"),
							MgOptionPane.OptionType.YES_NO_OPTION);
			// Any answer other than YES keeps the date as the user picked it.
			if (answer == MgOptionPaneAnswer.YES) {
				return DateUtils.getEndOfTheDay(date);
			}
		}
		return date;
	}

}
