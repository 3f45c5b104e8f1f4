/*
 * Panel for picking one product from a catalog's category tree, shown in a CatalogCategoriesForm
 * with OK and Cancel buttons beneath it. Callers pass the catalog to setCatalog, register
 * ActionListeners on the panel, and read getSelectedCatalogProduct once an OK event arrives.
 * Button events from JOkCancel are re-sent with this panel as their source, except that an OK with
 * nothing selected throws a ValidationException instead of being forwarded.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.RightAlignedPanel;

public class CatalogProductSelector extends JPanel {
    /**
     * Holds both the displayed tree and the current selection; setCatalog and
     * getSelectedCatalogProduct both delegate to it.
     */
    private CatalogCategoriesForm catalogCategoriesForm;

    public CatalogProductSelector() {
        super(new BorderLayout(5, 5));

        setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

        catalogCategoriesForm = new CatalogCategoriesForm();
        catalogCategoriesForm.disableExportingAndPrinting();
        add(catalogCategoriesForm, BorderLayout.CENTER);

        JOkCancel okCancel = new JOkCancel();
        add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);

        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    // The check runs before forwarding, so a forwarded OK always means a product
                    // was selected at that moment; the exception takes the place of the event.
                    if (catalogCategoriesForm.getSelectedCatalogProduct() == null) {
                        throw new ValidationException(I18n.i18n("CatalogProductSelector.NoProductSelected",
                                "Please select a product"));
                    }
                    ForwardingActionListener
                            .forwardActionEvent(CatalogProductSelector.this, e);
                } else {
                    // Every command other than OK is forwarded unchanged, with no selection check.
                    ForwardingActionListener
                            .forwardActionEvent(CatalogProductSelector.this, e);
                }
            }
        });
    }

    /**
     * Refills the tree for the given catalog; until this is called there is nothing to select.
     */
    public void setCatalog(Catalog catalog) {
        catalogCategoriesForm.updateForm(catalog);
    }

    public CatalogProduct getSelectedCatalogProduct() {
        return catalogCategoriesForm.getSelectedCatalogProduct();
    }

    /**
     * Uses the listenerList inherited from JComponent, keyed by ActionListener.class; adding the
     * same listener twice registers it twice.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Builds one ACTION_PERFORMED event with this panel as source and passes that same event to
     * each registered listener, in the order EventListenerList returns them.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }
}
