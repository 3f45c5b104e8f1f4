/*
 * Shows a catalog as a Swing tree inside a scrolling panel and reports product picks to registered
 * action listeners. A CatalogTreeModel built from the catalog feeds the tree, and a custom
 * renderer labels its nodes. A double click on a product fires an action event named
 * CatalogProductSelected, while Enter only opens or closes branches. Callers can swap the catalog,
 * preselect an entry, read the selection or clear it.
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
        setCatalog(catalog);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                          boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                // Products are labelled with their button text on one line; any other node is cast
                // to CatalogEntry, so the model must hold only catalog entries or rendering throws
                // ClassCastException.
                String name = (value instanceof CatalogProduct)
                        ? ((CatalogProduct) value).getButtonTextAsSingleLine()
                        : ((CatalogEntry) value).getName();
                JLabel label = (JLabel) super.getTreeCellRendererComponent(
                        tree, name , sel, expanded, leaf, row, hasFocus);
                // The font is derived from the label's current one, so only the style changes:
                // bold for categories, plain for everything else.
                label.setFont(label.getFont().deriveFont(
                        (value instanceof CatalogCategory) ? Font.BOLD : Font.PLAIN));
                return label;
            }
        });
        // With the root hidden, root handles are turned on so top-level entries can still be
        // expanded and collapsed.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // Acts on the current selection, not the clicked point; a double click on a
                    // category or with nothing selected fires nothing.
                    TreePath selection = tree.getSelectionPath();
                    if (selection != null) {
                        if (selection.getLastPathComponent() instanceof CatalogProduct) {
                            fireActionPerformed("CatalogProductSelected");
                        }
                    }
                }
            }
        });
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER && tree.getSelectionPath() != null) {
                    // Enter only toggles expansion of branch nodes; on a leaf it does nothing, so
                    // the keyboard never fires CatalogProductSelected.
                    if (!tree.getModel().isLeaf(
                            tree.getSelectionPath().getLastPathComponent())) {
                        if (tree.isExpanded(tree.getSelectionPath())) {
                            tree.collapsePath(tree.getSelectionPath());
                        } else {
                            tree.expandPath(tree.getSelectionPath());
                        }
                    }
                }
            }
        });
        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setPreferredSize(new Dimension(400, 500));
        add(scrollPane);
    }

    public void setCatalog(Catalog catalog) {
        tree.setModel(new CatalogTreeModel(catalog));

    }

    public void setSelectedCatalogEntry(CatalogEntry catalogEntry) {
        // Collapsing everything first means that, once the ancestors of the found path are
        // expanded, only the branch leading to the entry stays open.
        tree.collapseAll();
        TreePath newSelectionPath = tree.findPath(catalogEntry);
        tree.expandAncestors(newSelectionPath);
        tree.getSelectionModel().setSelectionPath(newSelectionPath);
    }

    public CatalogEntry getSelectedCatalogEntry() {
        TreePath selectionPath = tree.getSelectionPath();
        // Null when nothing is selected; otherwise the selected node is cast to CatalogEntry.
        return selectionPath == null ? null
                : (CatalogEntry) selectionPath.getLastPathComponent();
    }

    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }
    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }
    protected void fireActionPerformed(String command) {
        // The event is built lazily on the first listener, so none is made when no one listens,
        // and that single event object goes to every listener in turn with this panel as its
        // source.
        ActionEvent e = null;
        for(ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            if(e == null) {
                e = new ActionEvent(CatalogProductTreeSelector.this,
                        ActionEvent.ACTION_PERFORMED, command);
            }
            listener.actionPerformed(e);
        }
    }

    public void clearSelection() {
        tree.clearSelection();
    }
}
