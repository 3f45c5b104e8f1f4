/*
 * Resizable popup that hosts a single-selection JSuperTable for a combo-box-style owner and is at
 * least as wide as that owner. The table is built by a static factory before the superclass
 * constructor runs, and is then read back through getMainComponent.
 */
package si.quasara.blagajna.order.gui.selectors;

import java.awt.Dimension;

import javax.swing.ListSelectionModel;

import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.common.gui.JResizablePopupMenu;
import si.quasara.common.gui.MgCustomComboBox;

public class SuperTablePopupMenu extends JResizablePopupMenu {

    private JSuperTable table;
    private MgCustomComboBox owner;
    public SuperTablePopupMenu(MgCustomComboBox owner) {
        super(createSuperTable());
        table = (JSuperTable) getMainComponent();
        this.owner = owner;
    }

    private static JSuperTable createSuperTable() {
        JSuperTable table = new JSuperTable(null);
        table.getTable().setColumnSelectionEnabled(false);
        table.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTable().setFirstRowAutomaticallySelected(false);
        // The table does not remember sorting and does not take focus itself.
        table.getTable().putClientProperty("RememberSorting", Boolean.FALSE);
        table.setFocusable(false);
        return table;
    }

    @Override
    public Dimension getPreferredSize() {
        // An explicitly set preferred size wins. Otherwise the width is the larger of the owner's
        // width and the minimum width. The table header's height is added only when the scroll
        // pane has no column header view, because a header inside the scroll pane is already part
        // of the preferred height.
        if (isPreferredSizeSet())
            return super.getPreferredSize();
        boolean scrollPaneHasHeader = table.getTableScrollPane().getColumnHeader() != null && table.getTableScrollPane().getColumnHeader().getView() != null;
        return new Dimension(Math.max(owner.getWidth(), super.getMinimumSize().width), super.getPreferredSize().height +
                (scrollPaneHasHeader ? 0 : table.getTable().getTableHeader().getPreferredSize().height));
    }

    public JSuperTable getTable() {
        return table;
    }

}
