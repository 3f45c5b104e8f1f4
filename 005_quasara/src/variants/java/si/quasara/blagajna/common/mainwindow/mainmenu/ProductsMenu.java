/*
 * Builds the Products menu: a catalog entry chosen by how many catalogs the user can see, then
 * product types, groups, label printing, supplement weights and units as the settings allow. It
 * opens a short Hibernate session only to ask whether any catalog has product types visible.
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
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.gui.CatalogsForm;
import si.quasara.blagajna.product.catalog.gui.StandaloneCatalogForm;
import si.quasara.blagajna.product.gui.MetricsForm;
import si.quasara.blagajna.product.gui.ProductTypeGroupsForm;
import si.quasara.blagajna.product.gui.ProductTypesForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;
import si.quasara.common.hibernate.HibernateUtils;

class ProductsMenu extends MgAdaptiveMenu {

    public ProductsMenu() {
        super(I18n.widgetI18n("MenuBar.OnlyProducts", "Products"));

        // Users who can see several catalogs get the catalog list. Others get the standalone
        // single-catalog form, under the same privilege.
        if (User.currentUser().canSeeMoreThanOneCatalog()) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Catalogs", "&Catalogs"), CatalogsForm.class, Privilege.CATALOGS_LOV));
        } else {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Catalog", "&Catalog"), StandaloneCatalogForm.class, Privilege.CATALOGS_LOV));
        }
        // The session is opened before the check, so it is created even when the global setting
        // alone decides and the DAO query is skipped. The finally block closes it even if the
        // query throws.
        Session session = HibernateUtils.createSession();
        try {
            // The product types entry appears if the global setting is on or if at least one
            // catalog has product types visible; an empty result with the setting off leaves it
            // out.
            if (GlobalSettings.getInstance().isProductTypesVisible() || !CatalogDAO.getInstance(session).findOnlyCatalogsWithProductTypesVisible().isEmpty()) {
                add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Product", "&Products"), ProductTypesForm.class, Privilege.PRODUCTS_LOV,
                        KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Products.KeyStroke", "control alt A"))));
            }
        } finally {
            session.close();
        }
        if (GlobalSettings.getInstance().isUseProductTypesGroups()) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.ProductGroups", "Products &Group"), ProductTypeGroupsForm.class, Privilege.PRODUCTS_LOV));
        }
        if (GlobalSettings.getInstance().isPrintA4Labels()) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.PrintLabels", "Print &labels"), LabelPrintingForm.class, Privilege.TOOLS_LABEL_PRINTING));
        }

        // The separator is added only together with the supplement weights entry.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.WEIGHING_INVENTORY)) {
            add(new JSeparator());
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.SupplementWeights", "Supplement weights"), SupplementWeightsForm.class));
        }

        // Units are added through the service-item path, after a service separator.
        addServiceSeparator();
        addServiceItem(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Service.Metrics", "Units"), MetricsForm.class));
    }

}
