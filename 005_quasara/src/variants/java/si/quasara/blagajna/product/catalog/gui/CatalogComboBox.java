/*
 * Drop-down of the catalogs the current user may see, loaded once in the constructor. It reads all
 * catalogs or only those with product types visible, optionally puts a null entry first, filters
 * by deletion and organization-unit rights, and hides itself when a single entry remains,
 * selecting it.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class CatalogComboBox extends MgComboBox {


    public CatalogComboBox() {
        this(false);
    }

    public CatalogComboBox(boolean showOnlyCatalogsWithProductTypesVisible) {
        // Passes false for addNullElement, so only the two-argument constructor can add the null
        // entry.
        this(false, showOnlyCatalogsWithProductTypesVisible);
    }

    public CatalogComboBox(boolean addNullElement, boolean showOnlyCatalogsWithProductTypesVisible) {
        super();
        // Outside a running application nothing is loaded and the box stays empty with its default
        // renderer.
        if (Application.isRunning()) {
            Session session = HibernateUtils.createSession();
            try {

                setRenderer(createRenderer());

                List<Catalog> catalogs = new ArrayList<>();
                if (addNullElement) {
                    // The null entry goes first so it heads the list shown to the user.
                    catalogs.add(null);
                }
                catalogs.addAll(showOnlyCatalogsWithProductTypesVisible
                        ? CatalogDAO.getInstance(session).findOnlyCatalogsWithProductTypesVisible()
                        : CatalogDAO.getInstance(session).findAll()
                );

                removeCatalogsWhichTheUserShouldNotSee(catalogs);
                setModel(new DefaultComboBoxModel<>(catalogs.toArray()));
                // With exactly one entry left it is selected and the box is hidden; this also
                // happens when that entry is the null element.
                if (catalogs.size() == 1) {
                    this.setSelectedItem(catalogs.get(0));
                    setVisible(false);
                }
            } finally {
                session.close();
            }
        }
    }

    protected MgListCellRenderer createRenderer() {
        return MgListCellRenderer.createNameRenderer();
    }

    private void removeCatalogsWhichTheUserShouldNotSee(List<Catalog> catalogs) {
        Iterator<Catalog> it = catalogs.iterator();
        while (it.hasNext()) {
            Catalog catalog = it.next();
            if (catalog == null) {
                // The null entry survives only for users allowed to see data from all organization
                // units.
                if (!User.currentUser().canViewDataFromAllOrganizationUnits()) {
                    it.remove();
                }
            } else {
                // Deleted catalogs are dropped first, and continue skips the rights check for
                // them.
                if (catalog.isDeleted()) {
                    it.remove();
                    continue;
                }
                // Any remaining catalog is removed when canViewDataFromAny rejects its
                // organization units.
                if (!User.currentUser().canViewDataFromAny(catalog.getOrganizationUnits())) {
                    it.remove();
                }
            }
        }
    }

    public Catalog getCatalog() {
        // Casts the selection; returns null when the null entry or nothing is selected.
        return (Catalog) getSelectedItem();
    }

    public void setCatalog(Catalog catalog) {
        setSelectedItem(catalog);
    }
}
