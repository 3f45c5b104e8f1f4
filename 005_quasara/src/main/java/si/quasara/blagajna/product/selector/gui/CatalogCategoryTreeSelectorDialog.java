/*
 * A modal dialog for choosing a catalog category from a tree, with OK and Cancel buttons
 * underneath. A double-click on a category in the embedded CatalogCategoryTreeSelector is re-fired
 * from this dialog as an "OK" action event. Events from the button bar are handed to a
 * ForwardingActionListener built on this dialog, so a caller registers one listener here and then
 * reads getSelectedCatalogCategory. Setting the catalog, the selection and expansion are all
 * passed straight to the tree selector.
 */
package si.quasara.blagajna.product.selector.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;

public class CatalogCategoryTreeSelectorDialog extends MgDialog {

    private CatalogCategoryTreeSelector treeSelector;

    public CatalogCategoryTreeSelectorDialog(final Catalog catalog, JComponent owner) {
        super(owner, I18n.i18n("CatalogProductsForm.MoveProductDialogTitle", "Choose category"), true);

        JPanel contentPane = new JPanel(new BorderLayout(5, 5));
        contentPane.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

        treeSelector = new CatalogCategoryTreeSelector(catalog);
        treeSelector.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the tree's double-click command is translated. Any other command from the
                // tree is dropped, so listeners here never see tree-specific commands.
                if ("CatalogCategorySelected".equals(e.getActionCommand())) {
                    // Re-firing as "OK" lets a listener treat a double-click on a category the
                    // same way as confirming the dialog.
                    fireActionPerformed(new ActionEvent(CatalogCategoryTreeSelectorDialog.this, 0, "OK"));
                }
            }
        });
        JScrollPane treeScroll = new JScrollPane(treeSelector);
        // pack() below sizes the dialog around this 400x500 preferred size of the scrolled tree.
        treeScroll.setPreferredSize(new Dimension(400, 500));
        contentPane.add(treeScroll);

        JOkCancel jOkCancel = new JOkCancel();
        jOkCancel.addActionListener(new ForwardingActionListener(this));
        contentPane.add(new RightAlignedPanel(jOkCancel), BorderLayout.SOUTH);

        setContentPane(contentPane);
        pack();
        // Centering runs after pack() so the final size is known when the position is computed.
        setLocationRelativeTo(owner);
    }

    public void setCatalog(Catalog catalog) {
        // This replaces only the tree model. The selector's own catalog field keeps the
        // constructor's catalog, so a later setSelectedCatalogCategory(null) still falls back to
        // that catalog's root category. Unlike construction, the new model is not expanded here.
        treeSelector.setModel(new CatalogTreeModel(catalog, false, false));
    }

    public void setSelectedCatalogCategory(CatalogCategory catalogCategory) {
        treeSelector.setSelectedCatalogCategory(catalogCategory);
    }

    public CatalogCategory getSelectedCatalogCategory() {
        return treeSelector.getSelectedCatalogCategory();
    }

    public void expandAll() {
        treeSelector.expandAll();
    }

    public void addActionListener(ActionListener listener) {
        // Listeners are kept in listenerList and are called only by fireActionPerformed.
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
        // Every registered listener is called synchronously on the current thread and receives the
        // same event object.
        for (ActionListener actionListener : actionListeners) {
            actionListener.actionPerformed(actionEvent);
        }
    }
}
