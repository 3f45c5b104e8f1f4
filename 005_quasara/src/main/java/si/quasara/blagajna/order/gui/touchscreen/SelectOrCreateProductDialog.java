/*
 * Asks the user what to do with an import line whose product was not recognized: create a new
 * product prefilled from the line, or pick an existing one. The static show resolves the line's
 * tax types and metric, builds the dialog and waits for it to be disposed, collecting the product
 * type and the closing command through one-element arrays. Inside, the OK handler either opens a
 * nested edit form, whose own OK stores the new product type and forwards the event outward, or
 * checks the manual pick and forwards at once. The result is packed into a Response, which show
 * always builds with a null conversion ratio.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.receiptimport.ReceiptDocumentImportLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.gui.CatalogProductForm;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductRole;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.gui.JProductTypeField;
import si.quasara.blagajna.product.gui.ProductTypeForm;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;

public class SelectOrCreateProductDialog extends MgDialog {
    private JPanel mainPanel;
    private MgRadioButton createNewRadioButton;
    private MgRadioButton manuallySelectProductRadioButton;
    private JOkCancel okCancel;
    private JProductTypeField productTypeField;
    private MgLabel productDescription;

    /**
     * Set by either OK path just before the event is forwarded; after a plain Cancel it stays
     * null.
     */
    private ProductType selectedProductType;

    private SelectOrCreateProductDialog(JComponent owner, final Session session, String productName, final String eanCode, final String code, final TaxType inTaxType,
                                        final Metric metric, final Money salesGrossPrice, final TaxType salesTaxType) {
        super(owner, I18n.i18n("SelectOrCreateProductDialog.Title", "Select or create product"), true);

        $$$setupUI$$$();
        // Ties the product picker to the caller's session before the picker is used.
        HibernateUtils.registerSession(productTypeField, session);

        // Joins name, EAN and code with commas; a null part shows as the text null, for example
        // "Milk, null, 123".
        productDescription.setText(productName + ", " + eanCode + ", " + code);

        // The picker follows the manual radio button: it is enabled while that button is selected
        // and disabled once create new is chosen.
        manuallySelectProductRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                productTypeField.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        // Starts disabled because create new is the default selection.
        productTypeField.setEnabled(false);

        setContentPane(mainPanel);
        pack();
        setLocationRelativeTo(owner);

        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    // Creating opens a second dialog on top of this one; this dialog only forwards
                    // OK once that nested form confirms.
                    if (createNewRadioButton.isSelected()) {
                        final ObjectAbstractEditForm form = getEditForm(session, eanCode, code, productName, inTaxType, metric, salesGrossPrice, salesTaxType);
                        final OkCancelPanel okCancelPanel = new OkCancelPanel(form);
                        // The nested dialog uses the form's own title and wraps the form in an
                        // OK/Cancel panel.
                        final MgDialog dialog = new MgDialog(owner, form.getTitle(), true, okCancelPanel);
                        okCancelPanel.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                if ("OK".equals(e.getActionCommand())) {
                                    // createEditForm returns only a CatalogProductForm or a
                                    // ProductTypeForm, so the else cast holds; for the catalog
                                    // form the product type is taken from the catalog product it
                                    // returns.
                                    if (form instanceof CatalogProductForm) {
                                        selectedProductType = ((CatalogProductForm) form).getUpdatedData().getProductType();
                                    } else {
                                        selectedProductType = ((ProductTypeForm) form).getUpdatedData();
                                    }
                                    // The nested dialog's OK event is the one forwarded, so
                                    // listeners still see the command OK.
                                    ForwardingActionListener.forwardActionEvent(SelectOrCreateProductDialog.this, e, true);
                                }
                                // The nested dialog closes on OK and Cancel alike; after Cancel
                                // the user is back in this dialog and can choose again.
                                dialog.dispose();
                            }
                        });
                        dialog.setVisible(true);
                    } else {
                        selectedProductType = productTypeField.getProductType();

                        // An empty pick throws with the picker attached and skips forwarding, so
                        // the dialog stays open and selectedProductType remains null.
                        if (selectedProductType == null) {
                            throw new ValidationException(I18n.i18n("SelectOrCreateProductDialog.SelectProduct", "Please select product."), productTypeField);
                        }

                        ForwardingActionListener.forwardActionEvent(SelectOrCreateProductDialog.this, e, true);
                    }
                } else {
                    // Cancel and any other command pass straight through, leaving
                    // selectedProductType as it is.
                    ForwardingActionListener.forwardActionEvent(SelectOrCreateProductDialog.this, e, true);
                }
            }
        });
    }

    /**
     * Fills a new form with the import line's values through the CreateProductDialogEditForm
     * setters, then casts it to the edit-form type the nested dialog needs; the cast throws
     * ClassCastException for any form that is not also an ObjectAbstractEditForm.
     */
    private ObjectAbstractEditForm getEditForm(Session session, String eanCode, String code, String productName, TaxType taxType, Metric metric, Money salesGrossPrice, TaxType salesTaxType) {
        CreateProductDialogEditForm editForm = createEditForm(session);
        editForm.setEanCode(eanCode);
        editForm.setCode(code);
        editForm.setProductName(productName);
        editForm.setTaxType(taxType);
        editForm.setMetric(metric);
        editForm.setSalesGrossPrice(salesGrossPrice);
        editForm.setSalesTaxType(salesTaxType);

        return (ObjectAbstractEditForm) editForm;
    }

    private CreateProductDialogEditForm createEditForm(Session session) {
        // The global setting chooses the form: with product types visible, a product type form
        // built with the single role PURCHASED; otherwise a catalog product form on the current
        // organization unit's catalog.
        if (GlobalSettings.getInstance(session).isProductTypesVisible()) {
            ProductTypeForm form = new ProductTypeForm(Collections.singleton(ProductRole.PURCHASED));
            form.setDataAndUpdateForm(null);

            return form;
        } else {
            Catalog catalog = Party.currentOrganizationUnit().getCatalog();
            // This check runs only when assertions are enabled.
            assert catalog != null;
            CatalogProductForm form = new CatalogProductForm();
            form.setCategorySelectionVisible(true);
            form.setCatalog(catalog);
            form.setDataAndUpdateForm(null);
            // A new catalog product starts in the catalog's root category, which is set after the
            // form data is loaded.
            form.setCatalogCategory(catalog.getRootCatalogCategory());

            return form;
        }
    }

    public ProductType getSelectedProductType() {
        return selectedProductType;
    }

    /**
     * Looks up tax types by percentage and the metric by code from the import line, then blocks
     * until the user finishes. Returns the choice, with the chosen product type reloaded through the
     * given session; on cancel its product type is null.
     */
    public static Response show(JComponent owner, final Session session, ReceiptDocumentImportLine documentLine) {
        // One-element arrays let the listener pass results out of the anonymous class; action
        // stays Cancel if the dialog closes without any event reaching the listener.
        final ProductType[] selectedProductType = {null};
        final String[] action = {"Cancel"};
        // The line's tax percentages and metric code are turned into entities before the dialog is
        // built, so the prefilled form receives entities, not raw values.
        TaxType taxType = TaxTypeDAO.getInstance(session).findByPercentage(documentLine.getTax());
        TaxType salesTaxType = TaxTypeDAO.getInstance(session).findByPercentage(documentLine.getSalesTax());
        Metric metric = MetricDAO.getInstance(session).findByCode(documentLine.getMetric());
        final SelectOrCreateProductDialog dialog = new SelectOrCreateProductDialog(owner, session, documentLine.getProductName(), documentLine.getEanCode(), documentLine.getCode(), taxType, metric, new Money(documentLine.getSalesGrossPrice()), salesTaxType);

        dialog.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only OK copies the product type; any other command leaves it null but is still
                // recorded as the action.
                if ("OK".equals(e.getActionCommand())) {
                    selectedProductType[0] = dialog.getSelectedProductType();
                }
                action[0] = e.getActionCommand();
                dialog.dispose();
            }
        });

        dialog.setVisible(true);

        // With no product type the Response carries only the command, for example (null, null,
        // "Cancel").
        if (selectedProductType[0] != null) {
            return new Response(HibernateUtils.loadInSession(session, selectedProductType[0]), null, action[0]);
        } else {
            return new Response(null, null, action[0]);
        }
    }

    /**
     * The product chosen for an import line, the ratio of its unit to the line's unit (null when
     * they are the same) and the action that closed the choice: OK, Cancel, SKIP or SKIP_ALWAYS.
     */
    public static class Response {
        private final ProductType productType;
        private final BigDecimal conversionRatio;
        private final String action;

        public Response(ProductType productType, BigDecimal conversionRatio, String action) {
            this.productType = productType;
            this.conversionRatio = conversionRatio;
            this.action = action;
        }

        public ProductType getProductType() {
            return productType;
        }

        public BigDecimal getConversionRatio() {
            return conversionRatio;
        }

        /**
         * Each check compares the literal to the stored command, so a null action makes all four
         * checks false.
         */
        public boolean isConfirmAction() {
            return "OK".equals(action);
        }

        public boolean isCancelAction() {
            return "Cancel".equals(action);
        }

        public boolean isSkipAction() {
            return "SKIP".equals(action);
        }

        public boolean isSkipAlwaysAction() {
            return "SKIP_ALWAYS".equals(action);
        }
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Builds one event with this dialog as source and the given command, and delivers it to each
     * registered listener in turn.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Six rows with a 10-pixel vertical gap: message, bold product description, question, the
        // two radio buttons, the existing-product picker, then the OK/Cancel bar on the right.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, 10));
        okCancel = new JOkCancel();
        mainPanel.add(okCancel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, 0));
        mainPanel.add(panel1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        manuallySelectProductRadioButton = new MgRadioButton();
        manuallySelectProductRadioButton.setActionCommand("VoidDocumentAndEditOrder");
        manuallySelectProductRadioButton.setText("Manually select existing product");
        manuallySelectProductRadioButton.setZz_i18n("SelectOrCreateProductDialog.ManuallySelectExistingProductLabel");
        panel1.add(manuallySelectProductRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        createNewRadioButton = new MgRadioButton();
        createNewRadioButton.setActionCommand("VoidDocumentAndOrder");
        // Create new is selected from the start, which matches the picker starting disabled.
        createNewRadioButton.setSelected(true);
        createNewRadioButton.setText("Create new product");
        createNewRadioButton.setZz_i18n("SelectOrCreateProductDialog.CreateNewProductLabel");
        panel1.add(createNewRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Following product can not be recognized in database:");
        mgLabel1.setZz_i18n("SelectOrCreateProductDialog.MessageLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        productTypeField = new JProductTypeField();
        productTypeField.setEnabled(false);
        panel2.add(productTypeField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Existing product:");
        mgLabel2.setZz_i18n("SelectOrCreateProductDialog.ExistingProductLabel");
        panel2.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productDescription = new MgLabel();
        // Uses a bold form of the label's current font with the same name and size; the
        // constructor replaces the placeholder text.
        productDescription.setFont(new Font(productDescription.getFont().getName(), Font.BOLD, productDescription.getFont().getSize()));
        productDescription.setText("Label");
        mainPanel.add(productDescription, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("What would you like to do?");
        mgLabel3.setZz_i18n("SelectOrCreateProductDialog.MessageLabel2");
        mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel2.setLabelFor(productTypeField);
        final ButtonGroup buttonGroup;
        // The group makes the two radio buttons exclusive, so exactly one of the two OK paths
        // runs.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(createNewRadioButton);
        buttonGroup.add(manuallySelectProductRadioButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the root panel that the constructor installs as the content pane.
        return mainPanel;
    }
}
