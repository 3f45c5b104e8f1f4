/*
 * A panel holding a scrolled MgTree over a CatalogTreeModel built with the one-argument
 * constructor, used to pick a catalog product. Products are labelled by their single-line internal
 * name and other entries by name, with categories in bold. The root is hidden. A double-click on a
 * product fires "CatalogProductSelected" to listeners registered on the panel. Enter opens or
 * closes the selected non-leaf node. Callers place and read the selection through
 * setSelectedCatalogEntry and getSelectedCatalogEntry, and clearSelection empties it.
 */
package si.quasara.blagajna.product.selector.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.gui.mgwidget.MgTree;

public class CatalogProductTreeSelector extends JPanel {

    private MgTree tree = new MgTree();

    public CatalogProductTreeSelector(Catalog catalog) {
        super(new BorderLayout(5, 5));

        // The model is set before the renderer and listeners are attached. Those stay on the tree,
        // so later setCatalog calls only swap the model.
        setCatalog(catalog);

        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

                // Products get their internal name flattened to one line. Any other node must be a
                // CatalogEntry for the cast to succeed.
                String valueName = value instanceof CatalogProduct ?
                    ((CatalogProduct) value).getInternalNameAsSingleLine() :
                    ((CatalogEntry) value).getName();

                JLabel catalogEntryLabel = (JLabel) super.getTreeCellRendererComponent(tree, valueName, sel, expanded, leaf, row, hasFocus);

                catalogEntryLabel.setFont(catalogEntryLabel.getFont().deriveFont(value instanceof CatalogCategory ? Font.BOLD : Font.PLAIN));

                return catalogEntryLabel;
            }
        });
        // With the root hidden, the top level shows the root's children. Root handles keep those
        // children expandable.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e){
                // A double-click on a category fires nothing here, and JTree's own double-click
                // toggling of that node still applies.
                if(e.getClickCount() == 2){
                    final TreePath selectionPath = tree.getSelectionPath();
                    if (selectionPath != null && selectionPath.getLastPathComponent() instanceof CatalogProduct) {
                        fireActionPerformed("CatalogProductSelected");
                    }
                }
            }
        });

        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter only toggles expansion of a non-leaf node, as decided by the model's
                // isLeaf. On a leaf, such as a product, Enter does nothing, so selecting a product
                // still needs a double-click.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && tree.getSelectionPath() != null && !tree.getModel().isLeaf(tree.getSelectionPath().getLastPathComponent())) {
                    if (tree.isExpanded(tree.getSelectionPath())) {
                        tree.collapsePath(tree.getSelectionPath());
                    } else {
                        tree.expandPath(tree.getSelectionPath());
                    }
                }
            }
        });

        JScrollPane treeScroll = new JScrollPane(tree);
        treeScroll.setPreferredSize(new Dimension(400,500));
        add(treeScroll);
    }

    public void setCatalog(Catalog catalog) {
        tree.setModel(new CatalogTreeModel(catalog));
    }

    public void setSelectedCatalogEntry(CatalogEntry catalogEntry) {
        // Collapsing everything first means that afterwards only the ancestors of the new entry
        // are open, not paths left over from earlier browsing.
        tree.collapseAll();
        TreePath treePath = tree.findPath(catalogEntry);
        tree.expandAncestors(treePath);
        tree.getSelectionModel().setSelectionPath(treePath);
    }

    public CatalogEntry getSelectedCatalogEntry() {
        TreePath selectionPath = tree.getSelectionPath();

        // The result may be a category or a product, so callers must check its type before
        // treating it as a product.
        return selectionPath == null? null : (CatalogEntry) selectionPath.getLastPathComponent();
    }

    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }

    // Notify all listeners that have registered interest for
    // notification on this event type
    protected void fireActionPerformed(String actionCommand) {
        // Unlike the other selectors, which pass 0, this sets the event id to
        // ActionEvent.ACTION_PERFORMED.
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        // Guaranteed to return a non-null array
        ActionListener[] actionListeners = listenerList.getListeners(ActionListener.class);
        for (ActionListener actionListener : actionListeners) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public void clearSelection() {
        // After this call getSelectionPath is null, so getSelectedCatalogEntry returns null until
        // a node is selected again.
        tree.clearSelection();
    }
}
