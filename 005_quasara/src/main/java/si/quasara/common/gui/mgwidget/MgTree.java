/*
 * A JTree with single selection that turns on drag-and-drop only when its model is a DnDTreeModel,
 * and moves nodes by handing each drop to that model. The inner transfer handler wraps the current
 * selection path as a JVM-local TreePath object. It refuses drops into the dragged node's own
 * subtree and passes the source path, target path and child index to handleDrop. The remaining
 * public methods walk the model recursively to expand nodes or to locate the path to a given node
 * object.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree control, which supports drag-and-drop.
 */
public class MgTree extends JTree {

    /**
     * Single selection matters for dragging: the transferable carries only getSelectionPath(),
     * which is exactly one path.
     */
    public MgTree() {
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    @Override
    public void setModel(TreeModel newModel) {
        super.setModel(newModel);

        // Drag settings are only ever added here and never reset, so they remain after a later
        // switch to another model type.
        if (newModel instanceof DnDTreeModel) {
            initDragAndDrop();
        }
    }

    private void initDragAndDrop() {
        setDragEnabled(true);
        // ON_OR_INSERT yields drop locations that are either a node itself (child index -1) or a
        // gap between its children; both reach handleDrop.
        setDropMode(DropMode.ON_OR_INSERT);
        setTransferHandler(createTransferHandler());
    }

    /**
     * Subclasses can override this to supply another handler; it is called each time a
     * DnDTreeModel is set.
     */
    protected TransferHandler createTransferHandler() {
        return new TreeTransferHandler();
    }

    protected class TreeTransferHandler extends TransferHandler {
        private DataFlavor treePathDataFlavor;

        protected TreeTransferHandler() {
            super();

            try {
                // The JVM-local MIME type passes the TreePath as a live object reference instead
                // of serialising it; if the class name could not be resolved, construction fails
                // with a RuntimeException.
                treePathDataFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=javax.swing.tree.TreePath");
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int getSourceActions(JComponent c) {
            // Only MOVE is offered, so copy gestures are never started from this tree.
            return MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            return new Transferable() {
                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[] {treePathDataFlavor};
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return flavor.equals(treePathDataFlavor);
                }

                @Override
                public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                    // The path is read when data is requested, not when the drag starts, so it
                    // reflects the tree's selection at that moment; the flavor argument is not
                    // checked here.
                    return getSelectionPath();
                }
            };
        }

        @Override
        public boolean canImport(TransferSupport support) {
            // isDrop() is false for a clipboard paste, which is always refused.
            if (!support.isDrop() || !support.isDataFlavorSupported(treePathDataFlavor)) {
                return false;
            }

            try {
                TreePath treePath = (TreePath) support.getTransferable().getTransferData(treePathDataFlavor);
                // isDescendant also holds for the path itself, so dropping a node onto itself is
                // rejected; e.g. dragging [root, a] onto [root, a, b] returns false, while onto
                // [root] it passes.
                JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();

                // we can't make a node's descendant its own parent
                return !treePath.isDescendant(dropLocation.getPath());
            } catch (UnsupportedFlavorException e) {
                return false;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public boolean importData(TransferSupport support) {
            // Repeats the canImport rules so that a rejected drop never reaches the model.
            if (!canImport(support)) {
                return false;
            }

            try {
                TreePath treePath = (TreePath) support.getTransferable().getTransferData(treePathDataFlavor);
                // This handler is installed from setModel only when the model is a DnDTreeModel,
                // which is what this cast relies on.
                DnDTreeModel treeModel = (DnDTreeModel) getModel();
                JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
                // childIndex is -1 for a drop onto a node and an insert position among its
                // children otherwise; the model's boolean becomes the import result.
                return treeModel.handleDrop(treePath, dropLocation.getPath(), dropLocation.getChildIndex());
            } catch (UnsupportedFlavorException e) {
                return false;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Depth-first over every node the model reports below the path, so the cost grows with the
     * whole subtree; expandPath has no effect on leaves.
     */
    public void expandDescendants(TreePath path) {
        Object node = path.getLastPathComponent();
        TreeModel model = getModel();

        expandPath(path);
        for (int i = 0; i < model.getChildCount(node); i++) {
            expandDescendants(path.pathByAddingChild(model.getChild(node, i)));
        }
    }

    /**
     * Depth-first search comparing nodes with equals; returns the first match in child order, or
     * null when the subtree holds no equal node.
     */
    public TreePath findPath(TreePath path, Object node) {
        if (path.getLastPathComponent().equals(node)) {
            return path;
        } else {
            TreeModel model = getModel();
            for (int i = 0; i < model.getChildCount(path.getLastPathComponent()); i++) {
                TreePath foundPath = findPath(path.pathByAddingChild(model.getChild(path.getLastPathComponent(), i)), node);
                if (foundPath != null) {
                    return foundPath;
                }
            }
        }
        return null;
    }

    public TreePath findPath(Object node) {
        // Starts from the model root, so the model must have a non-null root.
        return findPath(new TreePath(getModel().getRoot()), node);
    }

    public void expandAll() {
        // getRowCount() is read again on each pass, so rows revealed by expanding row i are also
        // visited and the whole tree ends up expanded.
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
    }

    public void collapseAll() {
        // Collapsing row i removes its descendants from the visible rows, so the count shrinks and
        // the loop moves on to the next visible row.
        for (int i = 0; i < getRowCount(); i++) {
            collapseRow(i);
        }
    }

    public void expandAncestors(TreePath path) {
        // Walks from the given path up to the root, expanding each level so the node becomes
        // reachable on screen.
        while (path != null) {
            expandPath(path);
            path = path.getParentPath();
        }
    }
}
