/*
 * Base for table actions that need the JTableAndEditForm they act on. It stores that form and
 * passes the enabling and display flags on to SuperTableAction.
 */
package si.quasara.blagajna.common.gui.action;

import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.common.i18n.ActionI18n;

public abstract class JTableAndEditFormAction extends SuperTableAction {

	private JTableAndEditForm tableAndEditForm;

	public JTableAndEditFormAction(JTableAndEditForm tableAndEditForm, ActionGroup group, ActionI18n actionI18n,
			boolean enabledWhenTableEmpty) {
		super(group, actionI18n, enabledWhenTableEmpty);
		this.tableAndEditForm = tableAndEditForm;
	}

	public JTableAndEditFormAction(JTableAndEditForm tableAndEditForm, ActionGroup group, ActionI18n actionI18n,
			boolean enabledWhenTableEmpty, boolean enabledWhenSingleRowSelected, boolean enabledWhenMultipleRowsSelected) {
		// Defaults both showInActionPanel and showInPopupMenu to true.
		this(tableAndEditForm, group, actionI18n, enabledWhenTableEmpty, enabledWhenSingleRowSelected,
				enabledWhenMultipleRowsSelected, true, true);
	}

	public JTableAndEditFormAction(JTableAndEditForm tableAndEditForm, ActionGroup group, ActionI18n actionI18n,
			boolean enabledWhenTableEmpty, boolean enabledWhenSingleRowSelected, boolean enabledWhenMultipleRowsSelected,
			boolean showInActionPanel, boolean showInPopupMenu) {
		// The superclass takes the single-row flag before the table-empty flag, the reverse of
		// this constructor's parameter order, so keep this mapping when changing either signature.
		super(group, actionI18n, enabledWhenSingleRowSelected, enabledWhenTableEmpty, enabledWhenMultipleRowsSelected,
				showInActionPanel, showInPopupMenu);
		this.tableAndEditForm = tableAndEditForm;
	}

	public JTableAndEditForm getTableAndEditForm() {
		return tableAndEditForm;
	}
}
