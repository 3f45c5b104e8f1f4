/*
 * Builds the Products main menu in its constructor, choosing the catalog form, product entries and
 * importer item from GlobalSettings, the current User and ExternalERPServiceFactory as read during
 * construction.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import javax.swing.KeyStroke;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.externalservices.ExternalERPServiceFactory;
import si.quasara.blagajna.product.catalog.gui.CatalogsForm;
import si.quasara.blagajna.product.catalog.gui.StandaloneCatalogForm;
import si.quasara.blagajna.product.gui.MetricsForm;
import si.quasara.blagajna.product.gui.ProductTypeGroupsForm;
import si.quasara.blagajna.product.gui.ProductTypesForm;
import si.quasara.blagajna.product.gui.SellingProductTypesForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;
import si.quasara.common.i18n.WidgetI18n;

class ProductsMenu extends MgAdaptiveMenu {

    public ProductsMenu() {
        super(I18n.widgetI18n("MenuBar.OnlyProducts", "Products"));
        GlobalSettings globalSettings = GlobalSettings.getInstance();
        final WidgetI18n catalogsWidget;
        // Only the I18n key depends on the catalog limit; both fallback texts are the same, so the
        // label differs only where a translation sets the multi-catalog key.
        if (globalSettings.getMaxNumberOfCatalogs() > 1) {
            catalogsWidget = I18n.widgetI18n("MenuBar.Lovs.MultiCatalogs", "&Catalogs"); // NON-NLS
        } else {
            catalogsWidget = I18n.widgetI18n("MenuBar.Lovs.Catalogs", "&Catalogs"); // NON-NLS
        }
        // The current user's catalog visibility chooses the form, apart from the global limit
        // above; both forms need CATALOGS_LOV.
        if (User.currentUser().canSeeMoreThanOneCatalog()) {
            add(new OpenInternalFrameMenuItem(catalogsWidget, CatalogsForm.class,
                    Privilege.CATALOGS_LOV));
        } else {
            add(new OpenInternalFrameMenuItem(catalogsWidget, StandaloneCatalogForm.class,
                    Privilege.CATALOGS_LOV));
        }

        // Selling products needs visible product types and a catalog limit above one; with a limit
        // of 1, only Products below can appear.
        if (globalSettings.isProductTypesVisible() && (globalSettings.getMaxNumberOfCatalogs() > 1)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.SellingProduct",
                    "Selling products"), SellingProductTypesForm.class, Privilege.PRODUCTS_LOV));
        }
        if (globalSettings.isProductTypesVisible()) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Lovs.Product", "&Products"), // NON-NLS
                    ProductTypesForm.class, Privilege.PRODUCTS_LOV,
                    KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Products.KeyStroke", "control alt A"))));
        }
        // The importer builds its own menu item and is given this menu.
        if (ExternalERPServiceFactory.isProductImportEnabled()) {
            add(ExternalERPServiceFactory.getProductImporter().getMenuItem(this));
        }
        if (globalSettings.isUseProductTypesGroups()) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Lovs.ProductGroups", "Products &Group"), // NON-NLS
                    ProductTypeGroupsForm.class, Privilege.PRODUCTS_LOV));
        }
        // Units are placed after a service separator, as a service item with no Privilege.
        addServiceSeparator();
        addServiceItem(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Service.Metrics", "Units"), MetricsForm.class));
    }

}
