/*
 * Sets up a table of order history entries with five columns read by property path from each
 * entry. createEditForm supplies an OrderEventForm as the edit form for JTableAndEditForm. Export
 * and printing are switched off right after the superclass is built.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.data.event.OrderHistoryEntry;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

/**
 * Forma za obravnavo obstoječih dogodkov
 */
public class OrderEventsForm extends JTableAndEditForm<OrderEventForm, OrderHistoryEntry> {

	public OrderEventsForm() {
		// getTableColumnProviders is static because it is called inside the super(...) arguments,
		// before the instance exists. The last argument depends on the current user's
		// isHardcodedFirstLevel.
		super(I18n.i18n("OrderEventsForm.Title", "Order events"), new JSuperTable(getTableColumnProviders()),
				false, false, true, User.currentUser().isHardcodedFirstLevel());
		disableExportingAndPrinting();
	}

	@Override
	protected OrderEventForm createEditForm() {
		return new OrderEventForm();
	}

	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		// Nested paths such as "user.party.name" walk through related objects. Timestamps use the
		// short zero-padded date-time format with seconds. Only the reason column's provider has
		// exception throwing disabled.
		return Arrays.asList(
				new PropertyPathTableColumnProvider(I18n.i18n("OrderEventsForm.DateCreatedColumn", "Date Created"),
						Date.class, "historyEntryTimestamp",
						new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD))),
				new PropertyPathTableColumnProvider(I18n.i18n("OrderEventsForm.WorkstationColumn", "Workstation"),
						String.class, "workstation.name"),
				new PropertyPathTableColumnProvider(I18n.i18n("OrderEventsForm.UserNameColumn", "User"),
						String.class, "user.party.name"),
				new PropertyPathTableColumnProvider(I18n.i18n("OrderEventsForm.EventTypeColumn", "Event Type"),
						String.class, "humanReadableHistoryEntryType"),
				new PropertyPathTableColumnProvider(I18n.i18n("OrderEventsForm.AmendReason", "Reason"),
						String.class, "reason").disableExceptionThrowing()
				);
	}
}
