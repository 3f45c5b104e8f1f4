/*
 * Builds a tabbed edit form for a catalog category with a products tab, a comments tab and, only
 * when GlobalSettings reports product types as not visible, a statistics tab. Most public methods
 * pass straight through to the products form. updateForm pushes the inherited data into the tabs,
 * updateData only builds a new category when none is loaded, and isModified looks at the products
 * tab alone.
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
    private JSuperTabbedPane superTabbedPane;
    private CatalogCommentsForm catalogCommentsForm;
    private CatalogCategoryStatisticsForm statisticsForm;

    public CatalogCategoryForm() {
        super(I18n.i18n("CatalogCategoryForm.Title", "Catalog category"), false);

        productsForm= new CatalogProductsForm();
        // Actions raised by the products tab are routed through a ForwardingActionListener built
        // on this form, so listeners of the category form also hear them.
        productsForm.addActionListener(new ForwardingActionListener(this));
        catalogCommentsForm = new CatalogCommentsForm();

        superTabbedPane = new JSuperTabbedPane();
        superTabbedPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        superTabbedPane.addTab(I18n.i18n("CatalogCategoryForm.CatalogProductsTab", "Products"), productsForm);
        superTabbedPane.addTab(I18n.i18n("CatalogCategoryForm.CatalogCommentsTab", "Comments"), catalogCommentsForm);
        // The statistics tab and its form exist only under this setting, so statisticsForm stays
        // null otherwise; updateForm repeats the same check before touching it.
        if (!GlobalSettings.getInstance().isProductTypesVisible()) {
            statisticsForm = new CatalogCategoryStatisticsForm();
            superTabbedPane.addTab(I18n.i18n("CatalogCategoryForm.Statistics", "Statistics"), statisticsForm);
        }

        add(superTabbedPane);

    }
    public void addCatalogProductsFormListener(CatalogProductsFormListener listener){
        productsForm.addCatalogProductsFormListener(listener);
    }
    public void refreshPriceLists(){
        productsForm.refreshPriceLists();
    }
    public void refreshCategory(){
        productsForm.refreshCategory();
    }

    @Override
    public void updateForm(boolean isClone) {
        // A null inherited data means a category is being added rather than edited.
        boolean isAdd = data == null;
        if (!GlobalSettings.getInstance().isProductTypesVisible()) {
            statisticsForm.setData(data);
            // Statistics are only reachable for an existing category that is not being cloned, so
            // both adding and cloning leave the tab disabled.
            superTabbedPane.setEnabledAt(superTabbedPane.indexOfComponent(statisticsForm), !isAdd && !isClone);
        }

        if (isAdd) {
            // In add mode both tables are cleared with fresh empty lists instead of being bound to
            // a category.
            productsForm.updateTable(new ArrayList());
            catalogCommentsForm.updateTable(new ArrayList());
        } else {
            productsForm.setCatalogCategory(data);
            catalogCommentsForm.setCatalogCategory(data);
        }

    }

    @Override
    public void updateData() {

        boolean dataWasNull = data == null;

        // An existing category is left untouched here, so only a new category gets its product
        // list from this form.
        if (dataWasNull) {
            data = new CatalogCategory();
            for (int i = 0; i < productsForm.getListModel().getSize(); i++) {
                CatalogProduct product = (CatalogProduct) productsForm.getListModel().getElementAt(i);
                // Sort order follows the row position in the list model, for example the third row
                // gets 2.
                product.setSortOrder(i);
                data.getProducts().add(product);
            }
        }
    }

    @Override
    public boolean isModified() {
        // Only the products tab counts, so edits in the comments tab do not mark the form as
        // modified.
        return productsForm.isModified();
    }

    public void setCatalog(Catalog catalog) {
        productsForm.setCatalog(catalog);
    }

    public CatalogProduct getSelectedCatalogProduct() {
        return productsForm.getSelectedCatalogProduct();
    }

    public void setSelectedCatalogProduct(CatalogProduct catalogProduct) {
        productsForm.setSelectedCatalogProduct(catalogProduct);
    }

    public void disableExportingAndPrinting() {
        productsForm.disableExportingAndPrinting();
    }

    public CatalogProductsForm getProductsForm() {
        return productsForm;
    }
}
