/*
 * Combo box listing the catalogs the current user may see, loaded from the database once during
 * construction. The constructor opens a session, loads every catalog, filters the list and closes
 * the session in finally, even when loading fails. getCatalog and setCatalog read and set the
 * selected item.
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

public class CatalogComboBox extends MgComboBox
{
  public CatalogComboBox()
  {
    this(false);
  }

  public CatalogComboBox(boolean addNullElement)
  {
    // When the application is not running, nothing is loaded and no renderer or model is set here.
    if (Application.isRunning()) {
      Session session = HibernateUtils.createSession();

      try {
        setRenderer(createRenderer());

        List<Catalog> catalogs = new ArrayList<>();

        if (addNullElement) {
          // The null entry goes first and stands for no catalog; it survives the filter only for
          // users who can view data from all organization units.
          catalogs.add(null);
        }
        catalogs.addAll(CatalogDAO.getInstance(session).findAll());
        removeCatalogsWhichTheUserShouldNotSee(catalogs);

        setModel(new DefaultComboBoxModel<>(catalogs.toArray()));

        // When a single choice is left, it is selected and the box is hidden, as there is nothing
        // to pick.
        if (catalogs.size() == 1) {
          setSelectedItem(catalogs.get(0));
          setVisible(false);
        }
      } finally {
        session.close();
      }
    }
  }

  /**
   * Overridable hook, called from the constructor before the model is set.
   */
  protected MgListCellRenderer createRenderer()
  {
    return MgListCellRenderer.createNameRenderer();
  }

  private void removeCatalogsWhichTheUserShouldNotSee(List<Catalog> catalogs)
  {
    Iterator<Catalog> it = catalogs.iterator();
    while (it.hasNext()) {
      Catalog catalog = it.next();

      // The null entry is checked before any catalog method is called, and continue skips the
      // checks below for it.
      if (catalog == null) {
        if (!User.currentUser().canViewDataFromAllOrganizationUnits()) {
          it.remove();
        }
        continue;
      }

      if (catalog.isDeleted()) {
        it.remove();
        continue;
      }

      if (!User.currentUser().canViewDataFromAny(catalog.getOrganizationUnits())) {
        it.remove();
      }
    }
  }

  public Catalog getCatalog()
  {
    return (Catalog) getSelectedItem();
  }

  public void setCatalog(Catalog catalog)
  {
    setSelectedItem(catalog);
  }
}
