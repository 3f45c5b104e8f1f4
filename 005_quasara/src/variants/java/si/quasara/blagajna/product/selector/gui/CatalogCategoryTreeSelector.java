/*
 * A tree for picking a catalog category, built on MgTree with a CatalogTreeModel created with both
 * flags false. Each cell shows the entry's name, with categories in bold. A double-click on a
 * category fires "CatalogCategorySelected" to registered listeners, which
 * CatalogCategoryTreeSelectorDialog turns into "OK". The tree is fully expanded at construction
 * and again before each programmatic selection.
 */
package si.quasara.blagajna.product.selector.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.common.gui.mgwidget.MgTree;

public class CatalogCategoryTreeSelector extends MgTree {

    /**
     * Used only as the fallback source of the root category when setSelectedCatalogCategory
     * receives null.
     */
    private final Catalog catalog;

    public CatalogCategoryTreeSelector(final Catalog catalog) {
        super();

        this.catalog = catalog;
        setModel(new CatalogTreeModel(catalog, false, false));
        setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                // The entry's name is passed to the default renderer in place of the node, so the
                // label shows the name. Every node must be a CatalogEntry for this cast to
                // succeed.
                JLabel catalogEntryLabel = (JLabel) super.getTreeCellRendererComponent(tree, ((CatalogEntry) value).getName(), sel, expanded, leaf, row, hasFocus);

                catalogEntryLabel.setFont(catalogEntryLabel.getFont().deriveFont(value instanceof CatalogCategory ? Font.BOLD : Font.PLAIN));

                return catalogEntryLabel;
            }
        });
        // The root is shown so the root category itself can be chosen, which is also the null
        // fallback below.
        setRootVisible(true);
        setShowsRootHandles(true);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e){
                // Fires only on a double click while the selected node is a category. The first
                // click of the pair has already selected the node, so the selection path is
                // current; double-clicks on other entries fire nothing.
                if (e.getClickCount() == 2 && getSelectionPath() != null && getSelectionPath().getLastPathComponent() instanceof CatalogCategory) {
                    fireActionPerformed(new ActionEvent(CatalogCategoryTreeSelector.this, 0, "CatalogCategorySelected"));
                }
            }
        });
        expandAll();
    }

    public void setSelectedCatalogCategory(CatalogCategory catalogCategory) {
        if (catalogCategory == null) {
            catalogCategory = catalog.getRootCatalogCategory();
        }
        // Expanding everything first means the newly selected path lies in expanded rows instead
        // of under a collapsed parent.
        expandAll();
        TreePath treePath = findPath(catalogCategory);
        getSelectionModel().setSelectionPath(treePath);
    }

    public CatalogCategory getSelectedCatalogCategory() {
        TreePath selectionPath = getSelectionPath();

        // Returns null with no selection. Otherwise the last path node is cast to CatalogCategory,
        // so a selected node of any other type would fail the cast.
        return selectionPath == null? null : (CatalogCategory) selectionPath.getLastPathComponent();
    }

    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }

    // Notify all listeners that have registered interest for
    // notification on this event type
    protected void fireActionPerformed(ActionEvent actionEvent) {
        // Guaranteed to return a non-null array
        ActionListener[] actionListeners = listenerList.getListeners(ActionListener.class);
        // Each listener is called synchronously with the same event, and the return value of
        // getListeners is never null.
        for (ActionListener actionListener : actionListeners) {
            actionListener.actionPerformed(actionEvent);
        }
    }
}
