/*
 * Top-level editor for a catalog, combining tabs for basic fields, price lists, categories and
 * product selector pages, plus buttons to print the catalog and open comment analytics. updateForm
 * runs on each load: it empties the tabbed pane, creates and saves a new catalog when there is
 * none, then re-adds the tabs and loads the catalog into each. The categories form warns the
 * selector pages form before an entry is deleted so that its shortcuts are removed too, and the
 * categories tab reloads price lists each time it is selected. updateData writes the basic fields
 * and selector pages and saves the catalog in one transaction.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.selector.gui.ProductSelectorPagesForm;
import si.quasara.common.data.DateInterval;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class CatalogForm extends ObjectAbstractEditForm<Catalog> implements BigForm
{
  private JSuperTabbedPane tabbedPane;

  private CatalogBasicsForm basicsForm;
  private PriceListsForm priceListsForm;
  private CatalogCategoriesForm categoriesForm;
  private ProductSelectorPagesForm productSelectorPagesForm;

  /**
   * True when the settings allow more than one catalog; with only one allowed, a new catalog also
   * becomes the organization unit's catalog. Read once, when the form is created.
   */
  private boolean useMultipleCatalogs = GlobalSettings.getInstance().getMaxNumberOfCatalogs() > 1;

  private MgButton printButton;
  private MgButton commentAnalyticsButton;

  public CatalogForm()
  {
    super(I18n.i18n("CatalogForm.Title", "Catalog"));

    tabbedPane = new JSuperTabbedPane();

    priceListsForm = new PriceListsForm();

    categoriesForm = new CatalogCategoriesForm();
    categoriesForm.addCatalogEntryFormListener(new CatalogEntryFormListener() {
      public void beforeEntryDeleted(CatalogEntry catalogEntry)
      {
        // productSelectorPagesForm is assigned after this listener is registered, but it is read
        // only when an entry is deleted, after the constructor has finished.
        productSelectorPagesForm.removeShortcuts(catalogEntry);
      }
    });

    productSelectorPagesForm = new ProductSelectorPagesForm();

    basicsForm = new CatalogBasicsForm();

    tabbedPane.getModel().addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e)
      {
        // The categories tab reloads its price lists whenever it becomes the selected tab.
        if (tabbedPane.getSelectedComponent() == categoriesForm) {
          categoriesForm.updatePriceLists();
        }
      }
    });

    add(tabbedPane);

    printButton = new MgButton(I18n.widgetI18n("CatalogCategoriesForm.PrintButton", "Print catalog"));
    printButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        categoriesForm.printCategories();
      }
    });

    commentAnalyticsButton = new MgButton(I18n.widgetI18n("CatalogCategoriesForm.CommentAnalyticsButton", "Comment analytics"));
    commentAnalyticsButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Analytics cover one year back from today: from today minus one year to today.
        DateInterval dateInterval = new DateInterval(
          DateUtils.addYears(DateUtils.today(), -1),
          DateUtils.today());

        final CommentAnalyticsForm commentAnalyticsForm = new CommentAnalyticsForm(dateInterval);
        commentAnalyticsForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        final MgDialog dialog = new MgDialog(CatalogForm.this,
                                           I18n.i18n("CommentAnalyticsForm.Title", "Comment analytics {0}",
                                                     new Object[]{I18n.i18n(dateInterval, DateFormatKey.SHORT_DATE)}),
                                           true, commentAnalyticsForm);
        commentAnalyticsForm.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e)
          {
            // Only the Close command from the analytics form disposes the dialog; other actions
            // leave it open.
            if ("Close".equals(e.getActionCommand())) {
              dialog.dispose();
            }
          }
        });
        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
        dialog.setSize(new Dimension(600, 400));
        dialog.setVisible(true);
      }
    });
  }

  @Override
  public void addAdditionalButtons(JPanel leftPanel, JPanel rightPanel)
  {
    super.addAdditionalButtons(leftPanel, rightPanel);
    leftPanel.add(printButton);
    leftPanel.add(commentAnalyticsButton);
  }

  public void updateForm(boolean isClone)
  {
    // All tabs are removed and added again on every load, so the pane always matches the catalog
    // being shown.
    tabbedPane.removeAll();

    boolean isNew = false;

    // A new catalog is saved at once, so the sub-forms get a stored object; in a single-catalog
    // setup it also becomes the organization unit's catalog in the same transaction.
    if (data == null) {
      Transaction tx = session.beginTransaction();
      isNew = true;
      data = new Catalog("Nova prodajna ponudna");
      data.save(session);

      if (!useMultipleCatalogs) {
        OrganizationUnitSettings organizationUnitSettings = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance());
        organizationUnitSettings.setCatalog(data);
        organizationUnitSettings.save(session);
      }
      tx.commit();
      if (!useMultipleCatalogs) {
        //We must update organization settings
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

    // Existing catalogs open on the categories tab; a new one keeps the pane's default selection.
    if (!isNew) {
      tabbedPane.setSelectedComponent(categoriesForm);
    }
  }

  public void updateData()
  {
    // Basic fields and selector pages are written, and the catalog saved, in one transaction;
    // price lists and categories are not written here.
    Transaction tx = session.beginTransaction();

    basicsForm.updateData(session, data);
    productSelectorPagesForm.updateData(data);
    productSelectorPagesForm.updateData(data);

    data.save(session);

    tx.commit();
  }

  public boolean isModified()
  {
    // Only the basics tab decides whether the catalog counts as modified.
    return basicsForm.isModified(data);
  }
}
