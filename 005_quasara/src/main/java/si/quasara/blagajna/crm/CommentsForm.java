/*
 * Table of case comments showing creation time, the author's party name and text, edited through
 * CommentForm; the four boolean flags configure the JTableAndEditForm base.
 */
package si.quasara.blagajna.crm;

import java.util.Arrays;

import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.crm.data.common.CaseComment;

public class CommentsForm extends JTableAndEditForm<CommentForm, CaseComment> {

    public CommentsForm() {
        super("Opombe", new JSuperTable(CaseComment.class, Arrays.asList("createdTimestamp", "author.party.name", "text")),
                true, true, true, true);
    }

    @Override
    protected CommentForm createEditForm() {
        return new CommentForm();
    }

}
