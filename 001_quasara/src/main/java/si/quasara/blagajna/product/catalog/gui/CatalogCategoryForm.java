/*
 * Edits one catalog category through a tabbed pane that holds a products table and, when the
 * global setting allows, a comments table. Most public methods pass straight through to the
 * products form, whose action events are forwarded to this form's listeners. updateForm reads the
 * inherited data field: with none it shows empty tables, otherwise it hands the category to both
 * child forms. updateData builds a new category only when data is null, filling it from the
 * products list in display order.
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
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;

public class CatalogCategoryForm extends ObjectAbstractEditForm<CatalogCategory>
{
  private CatalogProductsForm productsForm;
  private CatalogCommentsForm catalogCommentsForm;
  private JSuperTabbedPane superTabbedPane;

  public CatalogCategoryForm()
  {
    super(I18n.i18n("CatalogCategoryForm.Title", "Catalog category"), false);

    productsForm = new CatalogProductsForm();
    // Forwards action events from the products form so that listeners on this form receive them.
    productsForm.addActionListener(new ForwardingActionListener(this));

    catalogCommentsForm = new CatalogCommentsForm();

    superTabbedPane = new JSuperTabbedPane();
    superTabbedPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    superTabbedPane.addTab(I18n.i18n("CatalogCategoryForm.CatalogProductsTab", "Products"), productsForm);
    // The comments form is always built and loaded, but its tab is added only when the global
    // setting makes comments visible.
    if (GlobalSettings.getInstance().isCommentOnCatalogProductVisible()) {
      superTabbedPane.addTab(I18n.i18n("CatalogCategoryForm.CatalogCommentsTab", "Comments"), catalogCommentsForm);
    }

    add(superTabbedPane);
  }

  public void addCatalogProductsFormListener(CatalogEntryFormListener listener)
  {
    productsForm.addCatalogProductsFormListener(listener);
  }

  public void refreshPriceLists()
  {
    productsForm.refreshPriceLists();
  }

  public void refreshCategory()
  {
    productsForm.refreshCategory();
  }

  public void updateForm(boolean isClone)
  {
    boolean isAdd = data == null;

    if (isAdd) {
      // A new category has nothing stored yet, so both tables start empty instead of loading from
      // a category.
      productsForm.updateTable(new ArrayList<CatalogProduct>());
      catalogCommentsForm.updateTable(new ArrayList<CatalogComment>());
    } else {
      productsForm.setCatalogCategory(data);
      catalogCommentsForm.setCatalogCategory(data);
    }
  }

  @Override
  public void updateData()
  {
    boolean dataWasNull = data == null;

    if (dataWasNull) {
      data = new CatalogCategory();
      // Each product's sort order becomes its row index, so the table order is what gets stored;
      // three rows get 0, 1 and 2.
      for (int i = 0; i < productsForm.getListModel().getSize(); i++) {
        CatalogProduct product = (CatalogProduct) productsForm.getListModel().getElementAt(i);
        product.setSortOrder(i);

        data.getProducts().add(product);
      }

    }
  }

  public boolean isModified()
  {
    // Only the products form is checked; edits in the comments tab do not count here.
    return productsForm.isModified();
  }

  public void setCatalog(Catalog catalog)
  {
    productsForm.setCatalog(catalog);
  }

  public CatalogProduct getSelectedCatalogProduct()
  {
    return productsForm.getSelectedCatalogProduct();
  }

  public void setSelectedCatalogProduct(CatalogProduct product)
  {
    productsForm.setSelectedCatalogProduct(product);
  }

  public void disableExportingAndPrinting()
  {
    productsForm.disableExportingAndPrinting();
  }

  public CatalogProductsForm getProductsForm()
  {
    return productsForm;
  }
}
