/*
 * Table-plus-editor screen for comments. The table lists stored comments with their text and
 * active flag, and each edit uses a fresh CommentForm from createEditForm.
 */
package si.quasara.blagajna.common.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.dao.CommentDAO;
import si.quasara.blagajna.common.data.Comment;
import si.quasara.blagajna.common.data.CommentType;
import si.quasara.common.gui.renderer.MgTableCellRenderer;

public class CommentsForm extends JTableAndEditForm<CommentForm, Comment> {

    public CommentsForm() {
        super(I18n.i18n("CommentsForm.Title", "Comments"), new JSuperTable(getTableColumnProviders()));
        // Rows are loaded once, at construction, from the list session via CommentDAO.findAll.
        updateTable(CommentDAO.getInstance(getListSession()).findAll());
    }

    @Override
    protected CommentForm createEditForm() {
        return new CommentForm();
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("CommentsForm.CommentTextColumn", "Text"), String.class, "commentText"),
                new PropertyPathTableColumnProvider(I18n.i18n("CommentsForm.ActiveTypeColumn", "Active"), Boolean.class, "active", new MgTableCellRenderer())
        );
    }
}
