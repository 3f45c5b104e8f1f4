/*
 * Builds the Products menu in its constructor, choosing each entry from the current user, global
 * settings, a catalog query and the ERP service factory. One Hibernate session is opened only for
 * the catalog check and is closed before any later item is added. The Units form is always added
 * last, after a service separator.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.SupplementWeightsForm;
import si.quasara.blagajna.common.util.labels.gui.LabelPrintingForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.externalservices.ExternalERPServiceFactory;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.gui.CatalogsForm;
import si.quasara.blagajna.product.catalog.gui.StandaloneCatalogForm;
import si.quasara.blagajna.product.gui.MetricsForm;
import si.quasara.blagajna.product.gui.ProductTypeGroupsForm;
import si.quasara.blagajna.product.gui.ProductTypesForm;
import si.quasara.blagajna.product.gui.SellingProductTypesForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;
import si.quasara.common.hibernate.HibernateUtils;

class ProductsMenu extends MgAdaptiveMenu {

    public ProductsMenu() {
        super(I18n.widgetI18n("MenuBar.OnlyProducts", "Products"));

        // Exactly one catalog entry is added: the multi-catalog list for users who can see more
        // than one catalog, otherwise the single-catalog form, both under the same privilege.
        if (User.currentUser().canSeeMoreThanOneCatalog()) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Lovs.Catalogs", "&Catalogs"),
                    CatalogsForm.class, Privilege.CATALOGS_LOV)
                    );
        } else {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Lovs.Catalog", "&Catalog"),
                    StandaloneCatalogForm.class, Privilege.CATALOGS_LOV)
                    );
        }

        // The session is created even when the global flag alone decides the check; the finally
        // block closes it whether the query succeeds or throws.
        Session session = HibernateUtils.createSession();
        try {
            // The order matters because of short-circuiting: the catalog query runs only when
            // product types are hidden globally, and the Products entry then shows if any catalog
            // still has them visible.
            if (GlobalSettings.getInstance().isProductTypesVisible()
                    || !CatalogDAO.getInstance(session).findOnlyCatalogsWithProductTypesVisible().isEmpty()) {
                add(new OpenInternalFrameMenuItem(
                        I18n.widgetI18n("MenuBar.Lovs.Product", "&Products"),
                        ProductTypesForm.class, Privilege.PRODUCTS_LOV,
                        KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Products.KeyStroke", "control alt A"))
                                ));
            }
        } finally {
            session.close();
        }
        // Needs product types visible globally and more than one allowed catalog. With a maximum
        // of 1, the selling products entry is left out even when product types are visible.
        if (GlobalSettings.getInstance().isProductTypesVisible() && (GlobalSettings.getInstance().getMaxNumberOfCatalogs() > 1)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.SellingProduct",
                    "Selling products"), SellingProductTypesForm.class, Privilege.PRODUCTS_LOV));
        }

        if (ExternalERPServiceFactory.isProductImportEnabled()) {
            // The importer builds its own item and receives this menu as its argument.
            add(ExternalERPServiceFactory.getProductImporter().getMenuItem(this));
        }

        if (GlobalSettings.getInstance().isUseProductTypesGroups()) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Lovs.ProductGroups", "Products &Group"),
                    ProductTypeGroupsForm.class, Privilege.PRODUCTS_LOV)
                    );
        }

        if (GlobalSettings.getInstance().isPrintA4Labels()) {
            add(
                    new OpenInternalFrameMenuItem(
                            I18n.widgetI18n("MenuBar.Tools.PrintLabels", "Print &labels"),
                            LabelPrintingForm.class
                            )
                    );
        }

        // The separator is added only together with the supplement weights entry, so without the
        // weighing module no extra separator appears here.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.WEIGHING_INVENTORY)) {
            add(new JSeparator());
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Lovs.SupplementWeights", "Supplement weights"),
                    SupplementWeightsForm.class)
                    );
        }
        addServiceSeparator();
        addServiceItem(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Service.Metrics", "Units"),
                MetricsForm.class)
                );
    }
}
