/*
 * Wraps a product-type table in an OK/Cancel panel and reports choices to its own listeners as
 * action events. A double-clicked row or a completed add fires an "OK" event, and the OK/Cancel
 * panel's actions are passed on through a forwarding listener. The OK button is enabled only while
 * the inner form has a selected product type, and is rechecked on every change to the table's view
 * selection. Selection, focus and the add and edit dialogs are all delegated to the inner form.
 */
package si.quasara.blagajna.product.selector.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.ProductTypesForm;
import si.quasara.common.gui.panel.OkCancelPanel;

public class ProductTypeSelectorForm extends JPanel {

    private ProductTypesForm productTypesForm;

    public ProductTypeSelectorForm() {
        // Delegates to the main constructor with the inclusion flag off and an empty role set.
        this(false, Collections.<ProductRole>emptySet());
    }

    public ProductTypeSelectorForm(boolean showOnlyProductsIncludedInInventoryRevisions, Set<ProductRole> productRoles) {
        super(new BorderLayout(5, 5));
        // The anonymous subclass hooks the double-click and add handlers, so that picking a row or
        // creating a new type both count as confirming the choice.
        productTypesForm = new ProductTypesForm(showOnlyProductsIncludedInInventoryRevisions, productRoles, false, false) {
            @Override
            protected void handleRowDoubleClicked() {
                ProductTypeSelectorForm.this.fireActionPerformed("OK");
            }

            @Override
            protected void performAdd(ProductType editData) {
                // The inherited add runs first, so "OK" is fired only after it has returned.
                super.performAdd(editData);
                ProductTypeSelectorForm.this.fireActionPerformed("OK");
            }
        };
        productTypesForm.disableExportingAndPrinting();
        final OkCancelPanel okCancelPanel = new OkCancelPanel(productTypesForm);
        okCancelPanel.addActionListener(new ForwardingActionListener(this));
        productTypesForm.getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                okCancelPanel.getOkCancel().setOkEnabled(productTypesForm.getSelectedProductType() != null);
            }
        });
        // Sets the starting state, because the selection listener runs only on later changes.
        okCancelPanel.getOkCancel().setOkEnabled(productTypesForm.getSelectedProductType() != null);
        add(okCancelPanel);
    }

    @Override
    public boolean requestFocusInWindow() {
        return productTypesForm.requestFocusInWindow();
    }

    public ProductType getSelectedProductType() {
        return productTypesForm.getSelectedProductType();
    }

    public void addActionListener(final ActionListener actionListener) {
        // Uses the listener list inherited from JComponent, so no extra storage is needed here.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(final ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Listeners are called one after another on the calling thread, each getting the same event
     * with this form as its source.
     */
    protected void fireActionPerformed(final String actionCommand) {
        final ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (final ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public void showAddDialog(JComponent owner) {
        productTypesForm.showAddDialog(owner);
    }

    public void showEditDialog(JComponent owner, ProductType productType) {
        productTypesForm.showEditDialog(owner, productType);
    }
}
