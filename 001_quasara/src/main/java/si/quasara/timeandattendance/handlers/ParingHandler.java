/*
 * Exchanges a pairing code for an API key. The code is looked up in PairingManager to find its
 * user, and a new key is created and stored on that user in a separate Hibernate session and
 * transaction. The code is then consumed, a broadcast announces it, and the key and username are
 * returned. An unknown code, or one for which no key is produced, is answered with 400.
 */
package si.quasara.timeandattendance.handlers;

import javax.ws.rs.core.Response;
import javax.xml.ws.http.HTTPException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.timeandattendance.dto.PairingRequest;
import si.quasara.timeandattendance.dto.PairingResponse;
import si.quasara.timeandattendance.pairing.PairingManager;
import si.quasara.timeandattendance.pairing.Token;

public class ParingHandler extends AbstractHandler<PairingRequest, PairingResponse> {

    private final static Logger LOG = Logger.getLogger(ParingHandler.class);

    public ParingHandler(String body) {
        // No session is passed because getApiKey opens and closes its own.
        super(null, body, PairingRequest.class, PairingResponse.class);
    }

    @Override
    public String handle() {
        PairingRequest request = deserialize();
        PairingManager pairingManager = PairingManager.getInstance();

        String token = request.getCode();
        LOG.info("Pairing token received");
        Long userId = pairingManager.getUserIdForToken(token);
        if (userId == null) {
            LOG.warn("No user with received pairing token");
            throw new HTTPException(Response.Status.BAD_REQUEST.getStatusCode());
        }
        return getApiKey(pairingManager, token, userId);
    }

    /**
     * synchronized locks this handler instance, so it serializes only calls made through the same
     * ParingHandler object.
     */
    private synchronized String getApiKey(PairingManager pairingManager, String token, Long userId) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // The key is created inside the new transaction but before any database write.
            String apiKey = pairingManager.createApiKey(token);
            // A code that another request consumed meanwhile is rejected like an unknown one.
            if (apiKey == null) {
                throw new HTTPException(Response.Status.BAD_REQUEST.getStatusCode());
            }
            User user = UserDAO.getInstance(session).findById(userId, false);
            // The user found by the token's id is updated with the new key and saved within this
            // transaction.
            user.setTimeAndAttendanceResourceApiKey(apiKey);
            user.save(session);
            tx.commit();
            // consumeToken runs only after commit returns, so it is skipped whenever the lookup,
            // save or commit throws.
            pairingManager.consumeToken(token);
            BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.TIME_APP_PAIRING_TOKEN_CONSUMED,
                    new Token(token, userId));
            return serialize(new PairingResponse(apiKey, user.getUsername()));
        } finally {
            // The session is closed on every path, including the 400 thrown above.
            session.close();
        }
    }

}
