/*
 * Turns product-selector events into changes on the touch-screen sales order form. Each event
 * first clears the form's last issued document, then the command picks one of three paths: a
 * catalog entry, a course or a product type. For a catalog product, the product is loaded in the
 * form's session and a quantity is chosen from a barcode, a scale, an input dialog or a fixed one.
 * When the product's tax is set at sale, a tax dialog asks for it. Only then does the form add the
 * product. Comments go straight to the current lines table, and so do product types, at their
 * current unit value.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Date;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.workstation.data.NegativeStockSaleOption;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.gui.touchscreen.SelectTaxForm;
import si.quasara.blagajna.order.gui.touchscreen.productselector.TouchScreenProductSelector;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;

class ProductSelectorActionListener implements ActionListener {

    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;

    public ProductSelectorActionListener(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Runs before the command is checked, so even an unrecognized command clears the last
        // issued document.
        touchScreenSalesOrderForm.clearLastIssuedDocument();
        if ("CatalogEntrySelected".equals(e.getActionCommand())) {
            handleCatalogEntrySelected();
        } else if ("CourseSelected".equals(e.getActionCommand())) {
            handleCourseSelected();
        } else if ("ProductTypeSelected".equals(e.getActionCommand())) {
            handleProductTypeSelected();
        }
    }

    private void handleCatalogEntrySelected() {
        CatalogEntry selectedCatalogEntry = getProductSelector().getSelectedCatalogEntry();
        if (selectedCatalogEntry == null) {
            return;
        }
        // Categories skip the active check. An inactive product or comment is never added here:
        // the user is only offered the inactive-products form.
        if (!(selectedCatalogEntry instanceof CatalogCategory) &&
                !selectedCatalogEntry.isActive(true)) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(touchScreenSalesOrderForm,
                    I18n.i18n("TouchScreenSalesOrderForm.CatalogEntryNotActive.Message",
                            "This product/comment is not active (it has been removed from sales)."
                                    + " Would you like to reactivate it?"),
                    I18n.i18n("TouchScreenSalesOrderForm.CatalogEntryNotActive.Title",
                            "Product/comment not active"),
                    MgOptionPane.OptionType.YES_NO_OPTION,
                    MgOptionPane.MessageType.QUESTION_MESSAGE);
            if (answer == MgOptionPaneAnswer.YES) {
                touchScreenSalesOrderForm.showInactiveProductsForm();
            }
            // Nothing is added in this call, whatever the answer was.
            return;
        }
        // An entry that is neither a product nor a comment, such as a category, changes nothing
        // here.
        if (selectedCatalogEntry instanceof CatalogProduct) {
            handleCatalogProductSelected((CatalogProduct) selectedCatalogEntry);
        } else if (selectedCatalogEntry instanceof CatalogComment) {
            handleCatalogCommentSelected((CatalogComment) selectedCatalogEntry);
        }
    }

    private TouchScreenProductSelector getProductSelector() {
        return touchScreenSalesOrderForm.getProductSelector();
    }

    private void handleCatalogCommentSelected(CatalogComment catalogComment) {
        touchScreenSalesOrderForm.getCurrentOrderLinesTable().addComment(catalogComment);
    }

    private void handleCatalogProductSelected(CatalogProduct catalogProduct) {
        // The product is reloaded in the form's session before its type, tax and quantity flags
        // are read.
        CatalogProduct selectedCatalogProduct =
                HibernateUtils.loadInSession(touchScreenSalesOrderForm.getSession(), catalogProduct);
        BigDecimal amount = getAmount(selectedCatalogProduct);
        // A null quantity ends the selection and nothing is added to the order.
        if (amount == null) {
            return;
        }

        // The product is added only from the dialog's listener, and only on OK. It uses the chosen
        // tax type and the quantity fixed before the dialog opened. The dialog is disposed on any
        // command.
        if (selectedCatalogProduct.isSetTaxAtSale()) {
            SelectTaxForm form = new SelectTaxForm(selectedCatalogProduct, touchScreenSalesOrderForm.getSession());
            MgDialog dialog = new MgDialog(touchScreenSalesOrderForm,
                    I18n.i18n("TouchScreenSalesOrderForm.SelectTaxForm", "Select tax"), form);
            form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
            form.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                    if ("OK".equals(e.getActionCommand())) {
                        touchScreenSalesOrderForm.handleProductSelected(selectedCatalogProduct,
                                form.getSelectedTaxType(), amount);
                    }
                }
            });
            dialog.setVisible(true);
        } else {
            // No tax was chosen at sale, so the tax type passed is null.
            touchScreenSalesOrderForm.handleProductSelected(selectedCatalogProduct, null, amount);
        }
    }

    /**
     * The barcode quantity is fetched first, for every product, even when a later branch ignores
     * it. Precedence: a barcode quantity for an EAN-encoded type, then scale or weight dialog for
     * weighed products, then the quantity dialog, otherwise one.
     */
    private BigDecimal getAmount(CatalogProduct selectedCatalogProduct) {
        ProductType productType = selectedCatalogProduct.getProductType();
        BigDecimal amountFromBarcode = getProductSelector().getAndClearQuantityFromBarcode();
        // Example: a type with EAN-encoded quantity and a scanned quantity of 0.750 returns 0.750
        // without any dialog. Without a scanned value the flow goes on to the other checks.
        if (productType.isEanCodeEncoded() && amountFromBarcode != null) {
            return amountFromBarcode;
        } else {
            if (selectedCatalogProduct.isQuantitySetAtSale()) {
                if (selectedCatalogProduct.isSoldByWeighing()) {
                    BigDecimal amount = touchScreenSalesOrderForm.getNetWeightFromScale(
                            selectedCatalogProduct,touchScreenSalesOrderForm.getGrossPrice(selectedCatalogProduct),
                            true);
                    // With no reading from the scale, the weight is entered by hand in a dialog
                    // that starts at zero.
                    if (amount == null) {
                        return touchScreenSalesOrderForm.showEnterWeightDialog(selectedCatalogProduct,
                                productType, BigDecimal.ZERO);
                    } else {
                        return amount;
                    }
                } else {
                    return touchScreenSalesOrderForm.showEnterQuantityDialog(productType, BigDecimal.ZERO, null);
                }
            } else {
                // For a product always sold in ones, type availability is checked first and then
                // the quantity is one.
                touchScreenSalesOrderForm.getOrderLinesTable()
                        .checkProductTypeAvailability(productType, BigDecimal.ZERO, BigDecimal.ONE);
                return BigDecimal.ONE;
            }
        }
    }

    private boolean hasDecimalQuantityAndLowStock(ProductType productType) {
        if (productType.isCatalogProductQuantityDecimal()) {
            if (OrganizationUnitSettings.getInstance().getNegativeStockSaleOption() == NegativeStockSaleOption.NOT_ALLOWED) {
                Quantity quantity = touchScreenSalesOrderForm.getOrderLinesTable()
                        .getProductQuantityOnStock(productType);
                if (quantity != null && quantity.getAmount().compareTo(BigDecimal.ONE) < 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * The course chosen in the selector is passed unchanged to the current lines table.
     */
    private void handleCourseSelected() {
        int course = getProductSelector().getSelectedCourse();
        touchScreenSalesOrderForm.getCurrentOrderLinesTable().changeCourse(course);
    }

    private void handleProductTypeSelected() {
        ProductType selectedProductType = getProductSelector().getSelectedProductType();
        if (selectedProductType == null) {
            return;
        }
        // The unit value is the one valid at the current moment. A missing value becomes zero so
        // the line can still be added.
        Money unitValue = selectedProductType.getUnitValue(new Date());
        if (unitValue == null) {
            unitValue = new Money(BigDecimal.ZERO);
        }
        // Uses the type's input tax type and a quantity of one.
        touchScreenSalesOrderForm.getCurrentOrderLinesTable()
                .addProduct(selectedProductType, unitValue, selectedProductType.getInputTaxType(), BigDecimal.ONE);
    }

}
