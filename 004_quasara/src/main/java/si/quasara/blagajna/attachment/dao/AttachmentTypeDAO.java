/*
 * Looks up attachment types, mainly to list the types allowed for one attachment target. Instances
 * come only from getInstance, and each one is bound to the caller's Hibernate session.
 */
package si.quasara.blagajna.attachment.dao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.attachment.data.AttachmentTarget;
import si.quasara.blagajna.attachment.data.AttachmentType;
import si.quasara.common.dao.NamedAndDescribedEntityDAO;

public class AttachmentTypeDAO extends NamedAndDescribedEntityDAO<AttachmentType, Long> {

	private AttachmentTypeDAO(Session session) {
		super(AttachmentType.class, session);
	}

	public static AttachmentTypeDAO getInstance(Session session) {
		return new AttachmentTypeDAO(session);
	}
	
	/**
	 * The WHERE on the joined target keeps only types whose target set contains the given value,
	 * so the LEFT JOIN acts as an inner join here. DISTINCT stops a type from appearing more than
	 * once, and the results are ordered by name.
	 */
	@SuppressWarnings("unchecked")
	public List<AttachmentType> findAll(AttachmentTarget target) {
		Query query = getSession().createQuery("SELECT DISTINCT at FROM AttachmentType at LEFT JOIN at.targets t WHERE t = :target ORDER BY at.name");
		query.setParameter("target", target);
		return query.list();
	}

}
