package si.quasara.common.gui.mgwidget;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public interface DnDTreeModel extends TreeModel {
    /**
     * Returns whether the drop can be handled.
     */
    boolean canHandleDrop(TreePath dragPath, TreePath dropPath, int modifiers);
    /**
     * Performs the drop for the same arguments as canHandleDrop and returns whether it succeeded.
     */
    boolean handleDrop(TreePath dragPath, TreePath dropPath, int modifiers);

}
