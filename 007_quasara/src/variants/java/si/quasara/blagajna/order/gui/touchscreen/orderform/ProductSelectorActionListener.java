/*
 * Reacts to selections in the touch-screen product selector by adding content to the order form's
 * lines tables. Each event first clears the form's last issued document, then dispatches on the
 * action command: catalog products and comments, custom properties, a course change, or a bare
 * product type. Product selection is the main path. It reloads the product in the form's session
 * and works out the quantity from a barcode, the net weight, a quantity dialog or a default of
 * one. It asks for a tax type when the product requires it, and finally calls the form's
 * handleProductSelected.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CustomProperty;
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

    public ProductSelectorActionListener(TouchScreenSalesOrderForm tssof) {
        this.touchScreenSalesOrderForm = tssof;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Cleared for every command, including ones that match none of the branches below.
        touchScreenSalesOrderForm.clearLastIssuedDocument();
        if ("CatalogEntrySelected".equals(e.getActionCommand())) {
            handleCatalogEntrySelected();
        }
        else if ("CustomPropertiesSelected".equals(e.getActionCommand())) {
            handleCustomPropertiesSelected();
        }
        else if ("CourseSelected".equals(e.getActionCommand())) {
            handleCourseSelected();
        }
        else if ("ProductTypeSelected".equals(e.getActionCommand())) {
            handleProductTypeSelected();
        }
    }

    private void handleCatalogEntrySelected() {
        CatalogEntry selectedCatalogEntry = getProductSelector().getSelectedCatalogEntry();
        if (selectedCatalogEntry == null) {
            return;
        }
        // Categories pass without an activity check, while products and comments must be active. A
        // category that passes matches neither inner branch and does nothing here. An inactive
        // entry is not added; instead the user is offered the inactive products form.
        if (selectedCatalogEntry instanceof CatalogCategory || 
                selectedCatalogEntry.isActive(true)) {
            if (selectedCatalogEntry instanceof CatalogProduct) {
                handleCatalogProductSelected((CatalogProduct)selectedCatalogEntry);
            }
            else if (selectedCatalogEntry instanceof CatalogComment) {
                handleCatalogCommentSelected((CatalogComment)selectedCatalogEntry);
            }
        } 
        else {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(touchScreenSalesOrderForm, I18n.i18n(
                    "TouchScreenSalesOrderForm.CatalogEntryNotActive.Message",
                    "This product/comment is not active (it has been removed from sales). Would you like to reactivate it?"),
                    I18n.i18n("TouchScreenSalesOrderForm.CatalogEntryNotActive.Title", "Product/comment not active"),
                    MgOptionPane.OptionType.YES_NO_OPTION,
                    MgOptionPane.MessageType.QUESTION_MESSAGE);
            if (answer == MgOptionPaneAnswer.YES) {
                touchScreenSalesOrderForm.showInactiveProductsForm();
            }
        }
    }

    private TouchScreenProductSelector getProductSelector() {
        return touchScreenSalesOrderForm.getProductSelector();
    }

    private void handleCatalogCommentSelected(CatalogComment catalogComment) {
        touchScreenSalesOrderForm.getCurrentOrderLinesTable().addComment(catalogComment);
    }

    private void handleCatalogProductSelected(CatalogProduct catalogProduct) {
        // Reloaded in the form's Hibernate session before its product type and tax settings are
        // read.
        CatalogProduct selectedCatalogProduct = HibernateUtils.loadInSession(
                touchScreenSalesOrderForm.getSession(), catalogProduct);
        ProductType productType = selectedCatalogProduct.getProductType();
        // Read and cleared on every product selection, so a barcode quantity never carries over to
        // the next product, even when it goes unused here.
        BigDecimal amountFromBarcode = getProductSelector().getAndClearQuantityFromBarcode();
        BigDecimal amount;
        // A barcode quantity is used only for EAN-encoded product types. Otherwise the form's net
        // weight is used, and that may be null.
        if (productType.isEanCodeEncoded() && amountFromBarcode != null) {
            amount = amountFromBarcode;
        }
        else {
            amount = touchScreenSalesOrderForm.getNetWeight(
                    selectedCatalogProduct, 
                    touchScreenSalesOrderForm.getGrossPrice(selectedCatalogProduct),
                    true
            );
        }
        if (productType.isQuantitySetAtSale()) {
            // The dialog starts from the amount found so far. A null result means cancel, and
            // nothing is added.
            amount = touchScreenSalesOrderForm.showEnterQuantityDialog(productType, BigDecimal.ZERO, amount);
            if (amount == null) { // if cancel
                return;
            }
        } 
        else {
            // With no barcode or weight amount the quantity defaults to one. For example, a plain
            // product with neither is added as quantity 1.
            if (amount == null) {
                amount = BigDecimal.ONE;
            }
            // Availability is checked only in this branch; the quantity-dialog branch does not
            // call it from this method.
            touchScreenSalesOrderForm.getOrderLinesTable().
                    checkProductTypeAvailability(
                            productType, BigDecimal.ZERO, amount);
        }
        if (selectedCatalogProduct.isSetTaxAtSale()) {
            SelectTaxForm form = 
                    new SelectTaxForm(selectedCatalogProduct, touchScreenSalesOrderForm.getSession());
            final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm, I18n.i18n(
                    "TouchScreenSalesOrderForm.SelectTaxForm", "Select tax"), form);
            // Copied into a final local because the anonymous listener can capture only
            // effectively final variables.
            final BigDecimal productAmount = amount;
            form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
            form.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The dialog closes on any command, but the product is added only on OK, using
                    // the chosen tax type.
                    dialog.dispose();
                    if ("OK".equals(e.getActionCommand())) {
                        touchScreenSalesOrderForm.handleProductSelected(selectedCatalogProduct, 
                                form.getSelectedTaxType(), productAmount);
                    }
                }
            });
            dialog.setVisible(true);
        }
        else {
            // A null tax type is passed when the product does not ask for tax at sale.
            touchScreenSalesOrderForm.handleProductSelected(selectedCatalogProduct, null, amount);     
        }
    }
    
    private boolean hasDecimalQuantityAndLowStock(ProductType productType) {
        if (!productType.isQuantityDecimal() ||
                OrganizationUnitSettings.getInstance().getNegativeStockSaleOption() 
                        != NegativeStockSaleOption.NOT_ALLOWED) {
            return false;
        }
        Quantity quantity = touchScreenSalesOrderForm.getOrderLinesTable().getProductQuantityOnStock(productType);
        return quantity != null && quantity.getAmount().compareTo(BigDecimal.ONE) < 0;
    }
    
    /**
     * Custom properties, the course and comments go to getCurrentOrderLinesTable, while
     * availability checks use getOrderLinesTable.
     */
    private void handleCustomPropertiesSelected() {
        Set<CustomProperty> customProperties = getProductSelector().getSelectedCustomProperties();
        touchScreenSalesOrderForm.getCurrentOrderLinesTable().addCustomProperties(customProperties);
    }
    
    private void handleCourseSelected() {
        int course = getProductSelector().getSelectedCourse();
        touchScreenSalesOrderForm.getCurrentOrderLinesTable().changeCourse(course);
    }
    
    private void handleProductTypeSelected() {
        ProductType selectedProductType = getProductSelector().getSelectedProductType();
        if (selectedProductType == null) {
            return;
        }
        
        // The unit value is taken as of now, and a missing value becomes zero. The type is then
        // added as one unit with its input tax type.
        Money unitValue = selectedProductType.getUnitValue(new Date());
        if (unitValue == null) {
            unitValue = new Money(BigDecimal.ZERO);
        }
        touchScreenSalesOrderForm.getCurrentOrderLinesTable().addProduct(
                selectedProductType, unitValue,
                selectedProductType.getInputTaxType(), BigDecimal.ONE);
    }

}
