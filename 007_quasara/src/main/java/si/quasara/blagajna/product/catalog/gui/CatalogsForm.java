/*
 * Lists catalogs in a table with name, description and last-modified columns, and opens a
 * CatalogForm to add or edit one. The constructor loads the current user's catalogs into the list
 * session and ties adding and cloning to the ADD_NEW_CATALOG privilege. Before an add goes ahead,
 * isAddPossible counts every stored catalog in a separate session and blocks the add once the
 * global limit is reached.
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

/**
 * Lists the catalogs of the current user and lets them be added and edited.
 */
public class CatalogsForm extends JTableAndEditForm<CatalogForm, Catalog> {

  public CatalogsForm() {
    super(I18n.i18n("CatalogsForm.Title", "Catalogs"), new JSuperTable(getTableColumnProviders()),
        true, false, true, User.currentUser().isHardcoded());
    getAddAction().setPrivilege(Privilege.ADD_NEW_CATALOG);
    getCloneAction().setPrivilege(Privilege.ADD_NEW_CATALOG);

    // Loading the user's catalogs into the list session keeps the table rows attached to the same
    // session the form works with.
    updateTable(HibernateUtils.loadInSession(getListSession(), User.currentUser().getCatalogs()));

    // Only the hardcoded user keeps the navigation panel, matching the last flag passed to the
    // superclass.
    if (!User.currentUser().isHardcoded()) {
      setNavigationPanelVisible(false);
    }
  }

  @Override
  protected boolean isAddPossible() {
    int numberOfCatalogs = getCurrentNumberOfCatalogs();
    // Check if addition of new catalog is permitted and inform about it otherwise.
    if(numberOfCatalogs >= GlobalSettings.getInstance().getMaxNumberOfCatalogs()) {
      MgOptionPane.showMessageDialog(this, I18n.i18n("CatalogsForm.TooManyCatalogs",
              "Maximum number of catalogs reached!\nIf you want more than {0} catalogs you have to change settings.",
              numberOfCatalogs),
          I18n.i18n("CatalogsForm.TooManyCatalogsTitle", "Catalogs"),
          MgOptionPane.MessageType.WARNING_MESSAGE);
      return false;
    }
    return true;
  }

  private int getCurrentNumberOfCatalogs() {
    // A short-lived session, closed in finally even when the query throws, keeps this count out of
    // the list session.
    Session session = HibernateUtils.createSession();
    int numberOfCatalogs;
    try {
      numberOfCatalogs = CatalogDAO.getInstance(session).findAll().size();
    } finally {
      session.close();
    }
    return numberOfCatalogs;
  }

  @Override
  protected CatalogForm createEditForm() {
    return new CatalogForm();
  }

  private static List<? extends TableColumnProvider> getTableColumnProviders() {
    // Copying into an ArrayList matters because Arrays.asList has a fixed size, and
    // LastModifiedColumns.addTo extends the list.
    ArrayList<TableColumnProvider> list = new ArrayList<TableColumnProvider>(Arrays.asList(
        new PropertyPathTableColumnProvider("name", I18n.i18n("Catalog.Catalogs.NameColumn", "Name"),
            String.class, "name", SortOrder.ASCENDING),
        new PropertyPathTableColumnProvider(I18n.i18n("Catalog.Catalogs.DescriptionColumn", "Description"),
            String.class, "description")
    ));

    LastModifiedColumns.addTo(list);
    return list;
  }

}
