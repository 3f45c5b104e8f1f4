/*
 * Shows a catalog category as tabs for its products, its comments and, when the global setting
 * hides product types, its statistics. Most public methods pass straight through to the products
 * tab. updateForm fills the tabs from the inherited data field, updateData creates a category
 * holding the listed products when none exists, and isModified reports only the products tab's
 * state.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.util.ArrayList;

import javax.swing.BorderFactory;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;

public class CatalogCategoryForm extends ObjectAbstractEditForm<CatalogCategory> {
    private CatalogProductsForm productsForm;
    private CatalogCommentsForm catalogCommentsForm;
    private JSuperTabbedPane superTabbedPane;
    /**
     * Created only when isProductTypesVisible is false and otherwise null; updateForm checks the
     * same setting, so that setting must not change after construction.
     */
    private CatalogCategoryStatisticsForm statisticsForm;


    public CatalogCategoryForm() {
        super(I18n.i18n("CatalogCategoryForm.Title", "Catalog category"), false);
        productsForm = new CatalogProductsForm();
        // Action events from the products tab are forwarded through a listener bound to this form.
        productsForm.addActionListener(new ForwardingActionListener(this));
        catalogCommentsForm = new CatalogCommentsForm();
        superTabbedPane = new JSuperTabbedPane();
        superTabbedPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        superTabbedPane.addTab(I18n.i18n("CatalogCategoryForm.CatalogProductsTab", "Products"), productsForm);
        superTabbedPane.addTab(I18n.i18n("CatalogCategoryForm.CatalogCommentsTab", "Comments"), catalogCommentsForm);
        if (!GlobalSettings.getInstance().isProductTypesVisible()) {
            statisticsForm = new CatalogCategoryStatisticsForm();
            superTabbedPane.addTab(I18n.i18n("CatalogCategoryForm.Statistics", "Statistics"), statisticsForm);
        }
        add(superTabbedPane);
    }

    public void addCatalogProductsFormListener(CatalogProductsFormListener listener) {
        productsForm.addCatalogProductsFormListener(listener);
    }

    public void refreshPriceLists() {
        productsForm.refreshPriceLists();
    }

    public void refreshCategory() {
        productsForm.refreshCategory();
    }

    @Override
    public void updateForm(boolean isClone) {
        // A null data field marks a category being added rather than edited.
        boolean isAdd = (data == null);

        if (!GlobalSettings.getInstance().isProductTypesVisible()) {
            statisticsForm.setData(data);
            // The statistics tab is enabled only for an existing category that is not being
            // cloned.
            superTabbedPane.setEnabledAt(superTabbedPane.indexOfComponent(statisticsForm), !isAdd && !isClone);
        }

        // products and comments tabs
        if (isAdd) {
            // A new category starts with empty product and comment tables; an existing one is
            // handed to both tabs instead.
            productsForm.updateTable(new ArrayList<>());
            catalogCommentsForm.updateTable(new ArrayList<>());
        } else {
            productsForm.setCatalogCategory(data);
            catalogCommentsForm.setCatalogCategory(data);
        }
    }

    @Override
    public void updateData() {
        boolean dataWasNull = (data == null);
        // products
        if (dataWasNull) {
            // Only when no category exists is a new one built, holding each product listed in the
            // products tab in list order; an existing category is left unchanged here.
            data = new CatalogCategory();
            for (int i = 0; i < productsForm.getListModel().getSize(); i++) {
                data.getProducts().add((CatalogProduct) productsForm.getListModel().getElementAt(i));
            }
        }
    }

    @Override
    public boolean isModified() {
        // Changes made on the comments or statistics tabs do not count toward this result.
        return (productsForm.isModified());
    }

    public void setCatalog(Catalog catalog) {
        productsForm.setCatalog(catalog);
    }

    public CatalogProduct getSelectedCatalogProduct() {
        return productsForm.getSelectedCatalogProduct();
    }

    public void setSelectedCatalogProduct(CatalogProduct product) {
        productsForm.setSelectedCatalogProduct(product);
    }

    public void disableExportingAndPrinting() {
        productsForm.disableExportingAndPrinting();
    }

    public CatalogProductsForm getProductsForm() {
        return productsForm;
    }
}
