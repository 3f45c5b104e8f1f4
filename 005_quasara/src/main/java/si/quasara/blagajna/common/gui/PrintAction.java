/*
 * A print action in the file group with the Control P shortcut. Its built-in "List" option prints
 * the table and is enabled from construction.
 */
package si.quasara.blagajna.common.gui;

import si.quasara.blagajna.common.I18n;

public class PrintAction extends AbstractPrintExportAction {
	/**
	 * Field initializers run after the superclass constructor, so getTableAndEditForm() is
	 * available here.
	 */
	private Option defaultTablePrintOption=new Option(I18n.i18n("PrintAction.PrintList","List"),new PrintTablePrintActionOption(getTableAndEditForm()));

	public PrintAction(JTableAndEditForm tableAndEditForm) {
		super(tableAndEditForm,ActionGroup.FILE,
			I18n.actionI18n("Actions.PrintAction","&Print","control P","Print table","Print the table","/icons16/Print_16x16.png"),false);
		setDefaultTablePrintOptionEnabled(true);
	}

	public void setDefaultTablePrintOptionEnabled(boolean enabled) {
		if (enabled) {
			// Index 0 puts the list option first, where PrintDialog selects it by default.
			addTableLevelOption(0,defaultTablePrintOption);
		} else {
			removeTableLevelOption(defaultTablePrintOption);
		}
	}
}
