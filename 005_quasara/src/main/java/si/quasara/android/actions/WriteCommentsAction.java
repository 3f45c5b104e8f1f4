/*
 * Writes the order-line comments found for the current organization unit as three-column CSV rows,
 * reading them through the comment DAO in a session that the finally block closes.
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
				csv.write(String.valueOf(comment.getId()));
				csv.write(comment.getCommentText());
				// The third column is always written empty, so every row still has three fields.
				csv.write("");
				csv.endRecord();
			}

		} finally {
			session.close();
		}

	}

}
