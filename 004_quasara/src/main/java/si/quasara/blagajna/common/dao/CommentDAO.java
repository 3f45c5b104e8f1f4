/*
 * Looks up Comment entities of one type with HQL assembled per call. The query can be limited to
 * active comments and to a single organization unit, and results are ordered by comment text.
 */
package si.quasara.blagajna.common.dao;

import java.util.Arrays;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Comment;
import si.quasara.blagajna.common.data.CommentType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.dao.GenericDAO;

public class CommentDAO extends GenericDAO<Comment, Long> {

	private CommentDAO(Session session) {
		super(Comment.class, session);
	}

	public static CommentDAO getInstance(Session session) {
		return new CommentDAO(session);
	}

	public List<Comment> find(CommentType type, boolean onlyActive, Party organizationUnit) {
		// The join and the IN clause are added together because the IN clause uses alias o from
		// the join. With onlyActive false and no unit, only the type filter and the ordering
		// remain. The leading space before ORDER BY is needed because the IN fragment has no
		// trailing space.
		String hql = "SELECT c FROM Comment c "
				+ (organizationUnit == null ? "" : "JOIN c.organizationUnits o ") +
				"WHERE c.commentType =:type "
				+ (onlyActive ? "AND c.active = true " : "")
				+  (organizationUnit == null ? "" : "AND o IN (:organizationUnits)")
				+ " ORDER BY c.commentText ASC";
		Query q = getSession().createQuery(hql);
		q.setParameter("type", type);
		if (organizationUnit != null) {
			// The single unit is wrapped in a one-element list to fill the IN parameter.
			q.setParameterList("organizationUnits", Arrays.asList(organizationUnit));
		}
		return q.list();
	}
}
