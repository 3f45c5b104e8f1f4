/*
 * Provides a print or export action whose choices are kept in a table-level list and a row-level
 * list of Option objects, each pairing a menu text with a Runnable. When the action is performed,
 * it runs the option directly if exactly one exists in both lists together. Otherwise it opens a
 * popup at the mouse pointer, with the table-level entries first and the row-level ones after
 * them.
 */
package si.quasara.blagajna.common.gui;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

import si.quasara.blagajna.common.gui.action.JTableAndEditFormAction;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.i18n.ActionI18n;

public class AbstractPrintExportAction extends JTableAndEditFormAction {

    private List<Option> tableLevelOptions = new ArrayList<Option>();
    private List<Option> rowLevelOptions = new ArrayList<Option>();

    public AbstractPrintExportAction(JTableAndEditForm tableAndEditForm, ActionGroup actionGroup, ActionI18n actionI18n,
        boolean enabledWhenTableEmpty) {
        super(tableAndEditForm, actionGroup, actionI18n, enabledWhenTableEmpty);
    }

    @Override
    public void performAction(ActionEvent e) {
        if (isOnlyOneOptionAvailable()) {
            executeTheSingleOption();
        }
        else {
            showOptionSelectionPopup();
        }
    }

    private boolean isOnlyOneOptionAvailable() {
        // Counts both lists together: one table option and no row options gives 1, so it runs at
        // once. Zero options, or two or more, take the popup path.
        return (tableLevelOptions.size() + rowLevelOptions.size()) == 1;
    }

    private void executeTheSingleOption() {
        // Exactly one list is non-empty here, so an empty table list means the single option is
        // the first row entry.
        Option singleOption = tableLevelOptions.isEmpty() ?
            rowLevelOptions.get(0) : tableLevelOptions.get(0);
        singleOption.execute();
    }

    private void showOptionSelectionPopup() {
        JPopupMenu popupMenu = new JPopupMenu();

        for (Option tableLevelOption : tableLevelOptions) {
            popupMenu.add(new MgMenuItem(new createAction(tableLevelOption)));
        }

        for (Option rowLevelOption : rowLevelOptions) {
            popupMenu.add(new MgMenuItem(new createAction(rowLevelOption)));
        }

        // The pointer's screen position minus the form's screen origin gives coordinates relative
        // to the form. For example, a pointer at (500, 300) with the form at (100, 50) shows the
        // popup at (400, 250).
        Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
        popupMenu.show(getTableAndEditForm(),
            mouseLocation.x - getTableAndEditForm().getLocationOnScreen().x,
            mouseLocation.y - getTableAndEditForm().getLocationOnScreen().y);
    }

    /**
     * Wraps an Option as a Swing action named by the option's text, so the menu item shows that
     * text and runs the option when chosen.
     */
    private static class createAction extends AbstractAction {
        private final Option option;

        public createAction(Option option) {
            super(option.getText());
            this.option = option;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            option.execute();
        }
    }

    public void addTableLevelOption(String text, Runnable runnable) {
        addTableLevelOption(new Option(text, runnable));
    }

    public void addTableLevelOption(Option option) {
        tableLevelOptions.add(option);
    }

    protected void addTableLevelOption(int index, Option option) {
        tableLevelOptions.add(index, option);
    }

    protected void removeTableLevelOption(Option option) {
        tableLevelOptions.remove(option);
    }

    public void addRowLevelOption(String text, Runnable runnable) {
        addRowLevelOption(new Option(text, runnable));
    }

    public void addRowLevelOption(Option option) {
        rowLevelOptions.add(option);
    }

    public static class Option {
        private String text;
        private Runnable runnable;

        public Option(String text, Runnable runnable) {
            this.text = text;
            this.runnable = runnable;
        }

        public void execute() {
            runnable.run();
        }

        public String getText() {
            return text;
        }

        public Runnable getRunnable() {
            return runnable;
        }
    }
}
