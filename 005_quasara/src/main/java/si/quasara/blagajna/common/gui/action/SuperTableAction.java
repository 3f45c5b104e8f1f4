package si.quasara.blagajna.common.gui.action;

import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.common.i18n.ActionI18n;

/**
 * Base for actions tied to a JSuperTable. The enabled state follows the size of the selection and
 * whether the table has any rows.
 */
public abstract class SuperTableAction extends MgAction {

	/** Should this action be enabled when there are no rows selected? */
	private boolean enabledWhenNoRowsSelected;

	/** Should this action be enabled when there is exactly one row selected? */
	private boolean enabledWhenSingleRowSelected;

	/** Should this action be enabled when there are more than one rows selected? */
	private boolean enabledWhenMultipleRowsSelected;

	/** Should this action be enabled when the table is empty? */
	private boolean enabledWhenTableEmpty;

	/** Show an action button for this action? */
	private boolean showActionButton;

	/** Show a context menu item for this action? */
	private boolean showContextMenuItem;

	/**
	 * Only set through setDisplayedNextToTable. No constructor takes it.
	 */
	private boolean isDisplayedNextToTable;

	/**
	 * Constructor with the default sort index of 0.
	 */
	public SuperTableAction(ActionGroup group, ActionI18n i18n, boolean enabledWhenTableEmpty) {
		this(group, 0, i18n, enabledWhenTableEmpty);
	}

	/**
	 * Constructor that only sets whether the action is enabled when the table is empty.
	 */
	public SuperTableAction(ActionGroup group, int sortIndex, ActionI18n i18n, boolean enabledWhenTableEmpty) {
		// These two constructors leave every selection flag and both display flags false. Unless
		// shouldBeEnabled is overridden, only tableContentsChanged can enable such an action.
		super(group, sortIndex, i18n);
		this.enabledWhenTableEmpty = enabledWhenTableEmpty;
	}

	/**
	 * Constructor with default value of all button and menu display to true.
	 */
	public SuperTableAction(ActionGroup group, ActionI18n actionI18n, boolean enabledWhenSingleRowSelected, boolean enabledWhenNoRowsSelected, boolean enabledWhenMultipleRowsSelected) {
		this(group, actionI18n, enabledWhenSingleRowSelected, enabledWhenNoRowsSelected, enabledWhenMultipleRowsSelected, true, true);
	}

	/**
	 * Leaves enabledWhenTableEmpty false, so tableContentsChanged disables this action whenever
	 * the table has no rows.
	 */
	public SuperTableAction(ActionGroup group, ActionI18n actionI18n, boolean enabledWhenSingleRowSelected, boolean enabledWhenNoRowsSelected, boolean enabledWhenMultipleRowsSelected, boolean showActionButton, boolean showContextMenuItem) {

		super(group, actionI18n);

		this.enabledWhenSingleRowSelected = enabledWhenSingleRowSelected;
		this.enabledWhenNoRowsSelected = enabledWhenNoRowsSelected;
		this.enabledWhenMultipleRowsSelected = enabledWhenMultipleRowsSelected;
		this.showActionButton = showActionButton;
		this.showContextMenuItem = showContextMenuItem;
	}

	public boolean isEnabledWhenTableEmpty() {
		return enabledWhenTableEmpty;
	}

	public boolean isEnabledWhenNoRowsSelected() {
		return enabledWhenNoRowsSelected;
	}

	public boolean isEnabledWhenSingleRowSelected() {
		return enabledWhenSingleRowSelected;
	}

	public boolean isEnabledWhenMultipleRowsSelected() {
		return enabledWhenMultipleRowsSelected;
	}

	public void tableSelectionChanged(JSuperTable table) {
		setEnabled(shouldBeEnabled(table));
	}

	public boolean isShowActionButton() {
		return showActionButton;
	}

	public boolean isShowContextMenuItem() {
		return showContextMenuItem;
	}

	public boolean isDisplayedNextToTable() {
		return isDisplayedNextToTable;
	}

	public void setDisplayedNextToTable(boolean isDisplayedNextToTable) {
		this.isDisplayedNextToTable = isDisplayedNextToTable;
	}

	/**
	 * Exactly one count case matches at a time: 0 selected uses the no-rows flag, 1 uses the
	 * single flag, and 2 or more use the multiple flag.
	 */
	protected boolean shouldBeEnabled(JSuperTable table) {
		return (table.getTable().getSelectedRowCount() == 0 && isEnabledWhenNoRowsSelected())
		|| (table.getTable().getSelectedRowCount() == 1 && isEnabledWhenSingleRowSelected())
		|| ((table.getTable().getSelectedRowCount() > 1 && isEnabledWhenMultipleRowsSelected()));
	}

	/**
	 * Checks only the row count and the empty-table flag, never the selection. Whichever of this
	 * and tableSelectionChanged runs last decides the enabled state.
	 */
	public void tableContentsChanged(JSuperTable superTable) {
		setEnabled(superTable.getTable().getRowCount() > 0 || isEnabledWhenTableEmpty());
	}
}
