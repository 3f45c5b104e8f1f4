package si.quasara.blagajna.product.catalog.gui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.gui.touchscreen.productselector.catalog.CatalogEntrySortComparator;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.sale.gui.ColorTableColumnProvider;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * This form extends JTableAndEdit form so users can add and change comments of a catalog category easily.
 * All new comments are assigned to the set catalog category.
 */
public class CatalogCommentsForm extends JTableAndEditForm<CatalogCommentForm, CatalogComment> {

  private CatalogCategory catalogCategory;

  public CatalogCommentsForm() {
    super(I18n.i18n("CatalogCommentsForm.Title", "Catalog comments"), new JSuperTable(getTableColumnProviders()));

    setCreateNewSession(true);

    // Add custom sort button.
    if(GlobalSettings.getInstance().isCustomCatalogProductsSortingEnabled()) {
      // Variable setup.
      getSuperTable().setRowMovingEnabled(true);
      // Row moving needs a fixed order. With sorting off, the on-screen order matches the list
      // model order that updateSortOrder saves.
      getSuperTable().setSortable(false);
      ((MgTable.RowNumberRowHeader) getSuperTable().getTable().getRowHeader()).setShowModelIndexes(true);

      // Add save sort action.
      final SuperTableAction saveOrderAction = new SuperTableAction(ActionGroup.EDIT,
              I18n.actionI18n("CatalogCommentsForm.SaveOrderButton", "Save Order", "",
                      "Saves the current order of service areas for use in POS register"), true, false, false) {
        @Override
        public void performAction(ActionEvent e) {
          updateSortOrder();
        }
      };
      getSuperTable().addTableAction(saveOrderAction);
    }
  }

  @Override
  protected CatalogCommentForm createEditForm() {
    CatalogCommentForm catalogFrom = new CatalogCommentForm();
    // New edit forms get the current category here; setCatalogCategory updates forms created
    // earlier.
    catalogFrom.setCatalogCategory(catalogCategory);
    return catalogFrom;
  }

  private static List<? extends TableColumnProvider> getTableColumnProviders() {
    return Arrays.asList(
        new ColorTableColumnProvider(),
        new PropertyPathTableColumnProvider(I18n.i18n("CatalogCommentsForm.TextColumn", "Text"), String.class, "text")
    );
  }

  /**
   * Sets catalog category and updates table items related to selected one.
   * Since hibernate is used, we copy catalog category to this session to get the most recent list of comments in it.
   *
   * @param catalogCategory - selected catalog category
   */
  public void setCatalogCategory(CatalogCategory catalogCategory) {
    Session session = getListSession();
    // Clearing drops entities cached for a previously shown category, so the reload below reads
    // current data.
    session.clear();

    // The category is loaded into the list session, the same session performAdd and
    // updateSortOrder later save in.
    this.catalogCategory = HibernateUtils.loadInSession(session, catalogCategory);

    // Assign same category to all forms, so they can create basic data.
    for (CatalogCommentForm form : getEditForms()) {
      form.setCatalogCategory(this.catalogCategory);
    }

    List<CatalogComment> comments = new ArrayList<CatalogComment>(this.catalogCategory.getComments());
    // The table starts in stored sort order, so saving the order without moving rows writes back
    // equivalent values.
    Collections.sort(comments, new CatalogEntrySortComparator());

    updateTable(comments);
  }

  /**
   * Override this since we also want to add new element to table when it is stored to database.
   *
   * @param catalogComment added comment
   */
  @Override
  protected void performAdd(CatalogComment catalogComment) {
    Session session = getListSession();
    // The comment is attached to the list session before it joins the category's collection, so
    // both are saved through one session.
    catalogComment = HibernateUtils.loadInSession(session, catalogComment);

    Transaction transaction = session.beginTransaction();
    try {
      catalogCategory.getComments().add(catalogComment);
      superTable.addObject(catalogComment);

      catalogCategory.save(session);
      transaction.commit();
    } catch (RuntimeException e) {
      transaction.rollback();
      throw e;
    }
  }

  public void updateSortOrder() {
    // Sorting table must be disabled, so the custom order can be saved.
    if(getSuperTable().isSorted()) {
      // While the view is sorted, on-screen order differs from model order, and only model order
      // is written.
      throw new UserException(si.quasara.common.i18n.I18n.i18n("CatalogCommentsForm.CanNotSaveSortOrder", 
          "You can not save sort order when table is sorted. Please turn off sorting and the save order."));
    }

    // Save the order of a table. Rows count starts with '1', values with '0'.
    Session listSession = getListSession();
    Transaction tx = listSession.beginTransaction();
    // Every comment is saved inside one transaction, which is committed only after the last one is
    // saved.
    try {
      for (int i = 0; i < getListModel().getSize(); i++) {
        CatalogComment comment = getListModel().getElementAt(i);
        comment.setSortOrder(i);
        comment.save(listSession);
      }
      tx.commit();
    } catch (RuntimeException e) {
      tx.rollback();
      throw e;
    }
  }
}
