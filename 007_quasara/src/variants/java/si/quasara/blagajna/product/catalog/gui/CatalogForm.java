package si.quasara.blagajna.product.catalog.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.hibernate.Transaction;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.selector.gui.ProductSelectorPagesForm;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * This form handles CRUD operations of form main tabbed pane.
 * Forms main content is divided in multiple internal forms, which are added to the tabs in update form.
 */
public class CatalogForm extends ObjectAbstractEditForm<Catalog> implements BigForm {

  private JSuperTabbedPane tabbedPane;
  private CatalogBasicsForm basicsForm;
  private PriceListsForm priceListsForm;
  private CatalogCategoriesForm categoriesForm;
  private ProductSelectorPagesForm productSelectorPagesForm;
  
  /**
   * This is read once when the form is built, so a changed catalog limit applies only to forms
   * created afterwards.
   */
  private boolean useMultipleCatalogs = GlobalSettings.getInstance().getMaxNumberOfCatalogs() > 1;
  private MgButton printButton;

  public CatalogForm() {
    super(I18n.i18n("CatalogForm.Title", "Catalog"));

    tabbedPane = new JSuperTabbedPane();

    priceListsForm = new PriceListsForm();
    categoriesForm = new CatalogCategoriesForm();
    // Shortcuts on product selector pages are removed before a catalog product is deleted, so no
    // page keeps a shortcut to it.
    categoriesForm.addCatalogProductsFormListener(new CatalogProductsFormListener() {
      @Override
      public void beforeProductDeleted(CatalogProduct catalogProduct) {
        productSelectorPagesForm.removeShortcuts(catalogProduct);
      }
    });
    productSelectorPagesForm = new ProductSelectorPagesForm();
    basicsForm = new CatalogBasicsForm();

    // Changing tabs triggers special actions, like updating price list pane.
    tabbedPane.getModel().addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Price lists are reloaded each time the categories tab is shown, so changes made on other
        // tabs are reflected.
        if(tabbedPane.getSelectedComponent() == categoriesForm) {
          categoriesForm.updatePriceLists();
        }
      }
    });

    add(tabbedPane);
    
    // Print catalog button.
    printButton = new MgButton(I18n.widgetI18n("CatalogCategoriesForm.PrintButton", "Print catalog"));
    printButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        categoriesForm.printCategories();
      }
    });
  }

  @Override
  public void addAdditionalButtons(JPanel leftPanel, JPanel rightPanel) {
    super.addAdditionalButtons(leftPanel, rightPanel);
    leftPanel.add(printButton);
  }

  @Override
  public void updateForm(boolean isClone) {
    // Tabs are rebuilt on every update, so the previously selected tab is not kept.
    tabbedPane.removeAll();

    boolean isNew = false;
    // A null data means a new catalog. It is saved and committed right away, so every sub-form
    // below receives a stored catalog.
    if(data == null) {
      Transaction tx = session.beginTransaction();
      isNew = true;

      data = new Catalog("Nova prodajna ponudna");
      data.save(session);

      // If multiple catalogs are not enabled in settings, we set this one to organization unit settings.
      if(!useMultipleCatalogs) {
        // refresh the organization settings to ensure that latest version of data is in use
        OrganizationUnitSettings organizationUnitSettings = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance());
        organizationUnitSettings.setCatalog(data);
        organizationUnitSettings.save(session);
      }

      // The commit comes before the refresh so the refresh sees the new catalog assignment.
      tx.commit();

      // If we created a new catalog refresh the organization units settings.
      if(!useMultipleCatalogs) {
        Globals.getInstance().refreshOrganizationUnitSettings();
      }
    }

    tabbedPane.addTab(basicsForm.getTitle(), basicsForm);
    basicsForm.setDataAndUpdateForm(data);

    tabbedPane.addTab(priceListsForm.getTitle(), priceListsForm);
    priceListsForm.updateForm(data);

    tabbedPane.addTab(categoriesForm.getTitle(), categoriesForm);
    tabbedPane.addTab(productSelectorPagesForm.getTitle(), productSelectorPagesForm);

    categoriesForm.updateForm(data);
    productSelectorPagesForm.updateForm(data);

    // If existing catalog, select categories, the main forms in basics.
    if(!isNew) {
      // A new catalog stays on the first tab, the basics.
      tabbedPane.setSelectedComponent(categoriesForm);
    }
  }

  @Override
  public void updateData() {
    // Basics and selector pages are written and committed in a single transaction.
    Transaction tx = session.beginTransaction();

    basicsForm.updateData(session, data);
    productSelectorPagesForm.updateData(data);
    productSelectorPagesForm.updateData(data);

    data.save(session);
    tx.commit();
  }

  @Override
  public boolean isModified() {
    // Only the basics tab decides whether the form reports unsaved changes.
    return basicsForm.isModified(data);
  }
}
