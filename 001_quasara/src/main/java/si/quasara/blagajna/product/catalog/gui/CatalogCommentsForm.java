/*
 * Table of the comments of one catalog category, with an edit form for each comment. All loading
 * and saving goes through the list session, which each operation clears first and then reloads the
 * category or comments into, so only objects of that session are used. setCatalogCategory must be
 * called before comments are added, because createEditForm and performAdd use the stored category.
 * When custom catalog sorting is enabled, rows can be dragged and a Save Order action stores each
 * row index as that comment's sort order.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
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

public class CatalogCommentsForm extends JTableAndEditForm<CatalogCommentForm, CatalogComment>
{
  private CatalogCategory catalogCategory;

  public CatalogCommentsForm()
  {
    super(I18n.i18n("CatalogCommentsForm.Title", "Catalog comments"),
          new JSuperTable(getTableColumnProviders()));
    setCreateNewSession(true);

    if (GlobalSettings.getInstance().isCustomCatalogProductsSortingEnabled()) {
      // Row moving replaces column sorting, and the row header shows model indexes, so the
      // position that will be saved is visible.
      getSuperTable().setRowMovingEnabled(true);
      getSuperTable().setSortable(false);
      ((MgTable.RowNumberRowHeader)getSuperTable().getTable().getRowHeader()).setShowModelIndexes(true);
      // The action calls updateSortOrder, which refuses to save while the table is sorted.
      SuperTableAction saveOrderAction = new SuperTableAction(ActionGroup.EDIT,
                                                               I18n.actionI18n("CatalogCommentsForm.SaveOrderButton",
                                                                                "Save Order", "",
                                                                                "Saves the current order of service areas for use in POS register"),
                                                               true, false, false) {
        public void performAction(ActionEvent e)
        {
          CatalogCommentsForm.this.updateSortOrder();
        }
      };
      getSuperTable().addTableAction(saveOrderAction);
    }
  }


  @Override
  protected CatalogCommentForm createEditForm()
  {
    CatalogCommentForm form = new CatalogCommentForm();
    // New edit forms get the current category; forms that already exist are updated in
    // setCatalogCategory.
    form.setCatalogCategory(catalogCategory);
    return form;
  }

  private static List<? extends TableColumnProvider> getTableColumnProviders()
  {
    return Arrays.asList(new AbstractTableColumnProvider[]{
      new ColorTableColumnProvider(),
      new PropertyPathTableColumnProvider(I18n.i18n("CatalogCommentsForm.TextColumn", "Text"),
                                          String.class, "text")});
  }

  public void setCatalogCategory(CatalogCategory catalogCategory)
  {
    Session session = getListSession();
    session.clear();

    // The stored field is the copy loaded into the freshly cleared list session, not the argument
    // itself.
    this.catalogCategory = HibernateUtils.loadInSession(session, catalogCategory);
    for (CatalogCommentForm form : getEditForms()) {
      form.setCatalogCategory(this.catalogCategory);
    }

    // The comments are copied before sorting, so the category's own collection is not reordered.
    List<CatalogComment> comments = new ArrayList<>(this.catalogCategory.getComments());
    Collections.sort(comments, new CatalogEntrySortComparator());
    updateTable(comments);
  }

  protected void performAdd(CatalogComment catalogComment)
  {
    Session session = getListSession();
    session.clear();

    // Both the comment and the category are reloaded after the clear, so the add and the save act
    // on objects attached to this session.
    catalogComment = HibernateUtils.loadInSession(session, catalogComment);

    catalogCategory = HibernateUtils.loadInSession(session, catalogCategory);

    Transaction tx = session.beginTransaction();
    try {
      // Adding to the category, showing the row and saving run in one transaction; a runtime
      // failure rolls it back and rethrows the exception.
      catalogCategory.getComments().add(catalogComment);
      superTable.addObject(catalogComment);

      catalogCategory.save(session);

      tx.commit();
    } catch (RuntimeException e) {
      tx.rollback();
      throw e;
    }
  }

  public void updateSortOrder()
  {
    // Row positions match the intended order only when no column sort is active, so saving is
    // refused with a UserException.
    if (getSuperTable().isSorted()) {
      throw new UserException(si.quasara.common.i18n.I18n.i18n("CatalogCommentsForm.CanNotSaveSortOrder",
                                         "You can not save sort order when table is sorted. Please turn off sorting and the save order."));
    }

    Session listSession = getListSession();
    listSession.clear();

    Transaction tx = listSession.beginTransaction();
    try {
      // Each comment's sort order becomes its current row index, so four dragged rows are saved as
      // 0 to 3 in display order, all in one transaction.
      for (int i = 0; i < getListModel().getSize(); i++) {
        CatalogComment comment = (CatalogComment) getListModel().getElementAt(i);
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
