/*
 * Writes one CSV record for each order-line comment defined for the current organisation unit,
 * read in a fresh session. Each record holds the comment id, its text with spaces kept, and a
 * third column that is always "", so every record has three columns. The session is closed in
 * finally even if writing fails.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.dao.CommentDAO;
import si.quasara.blagajna.common.data.Comment;
import si.quasara.blagajna.common.data.CommentType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteCommentsAction extends WriteAction {

    public WriteCommentsAction(CsvWriter csv) throws IOException {
        super(csv);
    }

    @Override
    public void execute() throws IOException {
        Session session = HibernateUtils.createSession();
        try {
            List<Comment> comments = CommentDAO.getInstance(session).find(CommentType.ORDERLINE_COMMENT, true, Party.currentOrganizationUnit());
            for (Comment comment : comments) {
                this.csv.write(String.valueOf(comment.getId()));
                this.csv.write(comment.getCommentText(), true);
                this.csv.write("");
                this.csv.endRecord();
            }
        } finally {
            session.close();
        }
    }

}
