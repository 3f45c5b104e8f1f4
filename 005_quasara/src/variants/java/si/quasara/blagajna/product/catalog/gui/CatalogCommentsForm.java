/*
 * Table-and-edit form listing the comments of one catalog category in a colour column and a text
 * column. setCatalogCategory must run before editing: it reloads the category into the list
 * session, passes it to every existing edit form and fills the table from its comments. Edit forms
 * created later receive the same category, and each added comment is saved through the category
 * inside a transaction on the list session.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.sale.gui.ColorTableColumnProvider;
import si.quasara.common.hibernate.HibernateUtils;

public class CatalogCommentsForm extends JTableAndEditForm<CatalogCommentForm, CatalogComment> {
    /**
     * The category attached to the list session; it is null until setCatalogCategory runs, and
     * createEditForm passes whatever value is current at that time.
     */
    private CatalogCategory catalogCategory;

    public CatalogCommentsForm() {
        super(I18n.i18n("CatalogCommentsForm.Title", "Catalog comments"), new JSuperTable(getTableColumnProviders()));
        setCreateNewSession(true);
    }

    @Override
    protected CatalogCommentForm createEditForm() {
        CatalogCommentForm catalogCommentForm = new CatalogCommentForm();
        catalogCommentForm.setCatalogCategory(catalogCategory);
        return catalogCommentForm;
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(new AbstractTableColumnProvider[]{
                new ColorTableColumnProvider(),
                new PropertyPathTableColumnProvider(I18n.i18n("CatalogCommentsForm.TextColumn", "Text"), String.class, "text")
        });
    }

    public void setCatalogCategory(CatalogCategory catalogCategory) {
        // Reload the category into a cleared list session
        Session session = getListSession();
        // Clearing first detaches every object the session still holds from a previously shown
        // category, before the new one is loaded.
        session.clear();
        this.catalogCategory = HibernateUtils.loadInSession(session, catalogCategory);

        for (CatalogCommentForm catalogCommentForm : getEditForms()) {
            catalogCommentForm.setCatalogCategory(this.catalogCategory);
        }

        updateTable(this.catalogCategory.getComments());
    }

    @Override
    protected void performAdd(CatalogComment data) {
        Session session = getListSession();
        data = HibernateUtils.loadInSession(session, data);
        Transaction tx = session.beginTransaction();
        try {
            // The comment is added to the table's data, and catalogCategory.save then persists the
            // change; on any RuntimeException the transaction is rolled back and the exception is
            // rethrown to the caller.
            superTable.addObject(data);

            catalogCategory.save(session);
            tx.commit();
        } catch (RuntimeException e) {
            tx.rollback();
            throw e;
        }
    }
}
