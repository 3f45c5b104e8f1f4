/*
 * Lists the current user's catalogs with name, description and last-modified columns, and opens
 * CatalogForm to edit one. Adding and cloning require the ADD_NEW_CATALOG privilege. isAddPossible
 * also enforces the limit from GlobalSettings, counting every catalog in the database rather than
 * only the user's.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SortOrder;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;

public class CatalogsForm extends JTableAndEditForm<CatalogForm, Catalog> {

    public CatalogsForm() {
        super(I18n.i18n("CatalogsForm.Title", "Catalogs"), new JSuperTable(getTableColumnProviders()), true, false, true,
                User.currentUser().isHardcoded());

        getAddAction().setPrivilege(Privilege.ADD_NEW_CATALOG);
        getCloneAction().setPrivilege(Privilege.ADD_NEW_CATALOG);

        // The user's catalogs are loaded into the form's list session before they fill the table.
        updateTable(HibernateUtils.loadInSession(getListSession(), User.currentUser().getCatalogs()));
    }

    @Override
    protected boolean isAddPossible() {
        int numberOfCatalogs = getCurrentNumberOfCatalogs();
        // The limit is inclusive: with a maximum of 5 and 5 catalogs stored, the warning names 5
        // and adding is refused, while with 4 stored it is allowed.
        if (numberOfCatalogs >= GlobalSettings.getInstance().getMaxNumberOfCatalogs()) {
            MgOptionPane.showMessageDialog(this,
                    I18n.i18n("CatalogsForm.TooManyCatalogs", "Maximum number of catalogs reached!\n" +
                            "If you want more than {0} catalogs you have to change settings.",
                            new Object[]{numberOfCatalogs}),
                    I18n.i18n("CatalogsForm.TooManyCatalogsTitle", "Catalogs"), MgOptionPane.MessageType.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    private int getCurrentNumberOfCatalogs() {
        // Counts with a short-lived session of its own, closed even if the query fails; every
        // catalog is loaded just to take the size of the list.
        Session session = HibernateUtils.createSession();
        try {
            return CatalogDAO.getInstance(session).findAll().size();
        } finally {
            session.close();
        }
    }

    @Override
    protected CatalogForm createEditForm() {
        return new CatalogForm();
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // The providers are copied into an ArrayList because Arrays.asList gives a fixed-size list
        // and LastModifiedColumns.addTo appends to it. The name column sorts ascending.
        ArrayList<TableColumnProvider> result = new ArrayList<TableColumnProvider>(Arrays.asList(
                new PropertyPathTableColumnProvider("name", I18n.i18n("Catalog.Catalogs.NameColumn", "Name"),
                        String.class, "name", SortOrder.ASCENDING),
                new PropertyPathTableColumnProvider(I18n.i18n("Catalog.Catalogs.DescriptionColumn", "Description"),
                        String.class, "description")
        ));
        LastModifiedColumns.addTo(result);
        return result;
    }

}
