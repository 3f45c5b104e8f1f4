/*
 * Kinds of document a comment can be attached to, each localized through the key "CommentType."
 * plus its constant name. getPredefinedDescription returns the text of the first comment the DAO
 * finds for this type in the current organization unit, or null when there is none, and closes its
 * own session afterwards.
 */
package si.quasara.blagajna.common.data;

import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.dao.CommentDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.Localized;

public enum CommentType implements Localized {
    ORDERLINE_COMMENT,
    ORDER_COMMENT,
    RESERVATION_COMMENT,
    INVOICE_COMMENT,
    QUOTATION_COMMENT,
    DISPATCH_DOCUMENT_COMMENT,
    ADVANCE_PAYMENT_RECEIPT_COMMENT,
    REVERSE_COMMENT,
    REVERSE_RETURN_COMMENT,
    LEASE_COMMENT,
    LEASE_RETURN_COMMENT;

    public String toLocalizedString() {
        return I18n.i18n("CommentType." + name());
    }

    public String getPredefinedDescription() {
        Session session = HibernateUtils.createSession();
        try {
            List<Comment> comments = CommentDAO.getInstance(session).find(this, true, Party.currentOrganizationUnit());
            return comments.isEmpty() ? null : comments.get(0).getCommentText();
        } finally {
            session.close();
        }
    }
}
