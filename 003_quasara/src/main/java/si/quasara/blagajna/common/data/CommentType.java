/*
 * Lists the document kinds a comment can belong to. Each constant localizes through an I18n key
 * built from its name, and can load the text of a predefined Comment for the current organization
 * unit from the database.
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
  INVOICE_COMMENT,
  QUOTATION_COMMENT,
  DISPATCH_DOCUMENT_COMMENT,
  ADVANCE_PAYMENT_RECEIPT_COMMENT,
  REVERSE_COMMENT,
  REVERSE_RETURN_COMMENT,
  LEASE_COMMENT,
  LEASE_RETURN_COMMENT;

  public String toLocalizedString() {
    // The key is the constant name with a prefix, e.g. ORDER_COMMENT looks up
    // "CommentType.ORDER_COMMENT".
    return I18n.i18n("CommentType." + name());
  }

  /**
   * @return Returns the text of the predefined {@link Comment} for this commentType. If multiple are found, picks the first one found.
   */
  public String getPredefinedDescription() {
    // Opens a fresh session on every call. The finally block closes it even if the query throws,
    // and null is returned when no comment matches.
    Session session = HibernateUtils.createSession();
    try {
      List<Comment> comments = CommentDAO.getInstance(session).find(this, true,
              Party.currentOrganizationUnit());
      return comments.isEmpty() ? null : comments.get(0).getCommentText();
    } finally {
      session.close();
    }
  }
}
