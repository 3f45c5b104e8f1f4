/*
 * Adds two static helpers to ServerIntegration for Orderman devices. loadAllOrderLineComments
 * returns the organization unit's order line comments, re-filtered and sorted.
 * checkOrdermanIsRegistered throws a UserException when no mobile workstation exists for the given
 * device id.
 */
package si.quasara.mobile.orderman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.dao.CommentDAO;
import si.quasara.blagajna.common.data.Comment;
import si.quasara.blagajna.common.data.CommentType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.integration.ServerIntegration;
import si.quasara.mobile.orderman.preloader.Preloader;

public class OrdermanServerIntegration extends ServerIntegration {
    private static final Logger LOG = Logger.getLogger(OrdermanServerIntegration.class);
    
    public static List<Comment> loadAllOrderLineComments(final Session session)  {
        final List<Comment> comments = CommentDAO.getInstance(session).find(CommentType.ORDERLINE_COMMENT, true, Party.currentOrganizationUnit());
        final List<Comment> commentsFiltered = new ArrayList<>();
        // Keeps only comments that are both of type ORDERLINE_COMMENT and active, whatever the DAO
        // query returned, then sorts them with the preloader's comparator.
        for (final Comment comment : comments) {
            if (comment.getCommentType() == CommentType.ORDERLINE_COMMENT && comment.isActive()) {
                commentsFiltered.add(comment);
            }
        }
        Collections.sort(commentsFiltered, new Preloader.CommentComparer());
        return commentsFiltered;
    }

    public static void checkOrdermanIsRegistered (final Session session, final String deviceId) {
        // An unregistered device is logged with its id and rejected with a localized
        // UserException.
        if (getMobileWorkstation(session, deviceId) == null) {
            LOG.error("PDA is not registered! MAC=" + deviceId);
            throw new UserException(I18n.i18n("ServerIntegration.PDAIsNotRegistered", "PDA is not registered in Advantik!"));
        }
    }
}
