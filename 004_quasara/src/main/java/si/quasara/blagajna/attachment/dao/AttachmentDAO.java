/*
 * Gives access to persisted Attachment records through the generic named-and-described DAO. Each
 * getInstance call builds a new DAO bound to the Hibernate session it is given, because the
 * constructor is private.
 */
package si.quasara.blagajna.attachment.dao;

import org.hibernate.Session;

import si.quasara.blagajna.attachment.data.Attachment;
import si.quasara.common.dao.NamedAndDescribedEntityDAO;

public class AttachmentDAO extends NamedAndDescribedEntityDAO<Attachment, Long> {

	private AttachmentDAO(Session session) {
		super(Attachment.class, session);
	}

	public static AttachmentDAO getInstance(Session session) {
		return new AttachmentDAO(session);
	}

}
