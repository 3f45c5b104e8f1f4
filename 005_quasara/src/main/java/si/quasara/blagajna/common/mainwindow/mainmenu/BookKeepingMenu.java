/*
 * Builds the Bookkeeping menu of the main window with a single item that opens
 * BookKeepingAccountsForm as an internal frame, passing Privilege.BOOKKEEPING_ACCOUNTS_LOV to that
 * item.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import si.quasara.blagajna.accounting.gui.BookKeepingAccountsForm;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;

class BookKeepingMenu extends MgAdaptiveMenu {

	public BookKeepingMenu() {
		super(I18n.widgetI18n("MenuBar.Bookkeeping", "Bookkeeping"));

		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.BookKeepingAccounts", "Bookkeeping accounts"),
				BookKeepingAccountsForm.class, Privilege.BOOKKEEPING_ACCOUNTS_LOV));
	}
}
