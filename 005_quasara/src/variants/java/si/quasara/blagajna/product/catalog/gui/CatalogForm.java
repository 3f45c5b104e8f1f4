/*
 * Top-level catalog editor that shows four sub-forms as tabs (basics, price lists, categories and
 * product selector pages) and gives each of them the inherited session and Catalog data.
 * updateForm rebuilds the tabs. When no catalog is set, it first creates and saves a new one, and
 * also assigns it to the organization unit when only one catalog is allowed. updateData writes the
 * basics and the selector pages back and saves the catalog in one transaction. isModified looks
 * only at the basics tab.
 */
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

public class CatalogForm extends ObjectAbstractEditForm<Catalog> implements BigForm {
    private JSuperTabbedPane tabbedPane;
    private CatalogBasicsForm basicsForm;
    private PriceListsForm priceListsForm;
    private CatalogCategoriesForm categoriesForm;
    private ProductSelectorPagesForm productSelectorPagesForm;

    /**
     * Read once, when the form is constructed. A maximum of one catalog means a catalog created in
     * updateForm also becomes the organization unit's catalog.
     */
    private boolean useMultipleCatalogs = GlobalSettings.getInstance().getMaxNumberOfCatalogs() > 1;
    private MgButton printButton;

    public CatalogForm() {
        super(I18n.i18n("CatalogForm.Title", "Catalog"));

        tabbedPane = new JSuperTabbedPane();

        priceListsForm = new PriceListsForm();
        categoriesForm = new CatalogCategoriesForm();
        categoriesForm.addCatalogProductsFormListener(new CatalogProductsFormListener() {
            @Override
            public void beforeProductDeleted(CatalogProduct catalogProduct) {
                // productSelectorPagesForm is assigned a few lines below, but it is only read when
                // this callback runs, so it is set by then. Shortcuts are removed while the
                // product still exists.
                productSelectorPagesForm.removeShortcuts(catalogProduct);
            }
        });
        productSelectorPagesForm = new ProductSelectorPagesForm();
        basicsForm = new CatalogBasicsForm();

        tabbedPane.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // The categories tab reloads its price lists each time it is selected, so edits
                // made on the price-lists tab show up there.
                if (tabbedPane.getSelectedComponent() == categoriesForm) {
                    categoriesForm.updatePriceLists();
                }
            }
        });

        add(tabbedPane);

        // The button sits outside the tabs and is added to the left button panel by
        // addAdditionalButtons. It prints from the categories form whichever tab is showing.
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
        // Tabs are removed and added again on every call, so the same sub-form instances are
        // reused with fresh data.
        tabbedPane.removeAll();
        boolean isNew = false;

        if (data == null) {
            // Dodajanje novega kataloga
            Transaction tx = session.beginTransaction();
            isNew = true;
            data = new Catalog("Novi katalog");
            data.save(session);
            if (!useMultipleCatalogs) {
                OrganizationUnitSettings organizationUnitSettings = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance());
                organizationUnitSettings.setCatalog(data);
                organizationUnitSettings.save(session);
            }
            tx.commit();
            // The organization unit settings were changed, reload them
            if (!useMultipleCatalogs) {
                // The refresh runs after the commit, once the new catalog assignment is stored.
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

        // A newly created catalog stays on the basics tab, which Swing selects because it is the
        // first tab added.
        if (!isNew) {
            // Show editing of catalog products first
            tabbedPane.setSelectedComponent(categoriesForm);
        }
    }

    @Override
    public void updateData() {
        // The basics form needs the session, while the selector pages need only the catalog. The
        // catalog is saved last, after both have written to it.
        Transaction tx = session.beginTransaction();

        basicsForm.updateData(session, data);
        productSelectorPagesForm.updateData(data);

        productSelectorPagesForm.updateData(data);
        data.save(session);

        tx.commit();
    }

    @Override
    public boolean isModified() {
        // Changes made only on the other tabs leave this false.
        return basicsForm.isModified(data);
    }
}
