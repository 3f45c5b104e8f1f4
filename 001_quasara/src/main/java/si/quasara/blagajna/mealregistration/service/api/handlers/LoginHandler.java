/*
 * Exchanges a username and password, posted as JSON, for a bearer token. The request passes
 * through CorsWrapper and needs no prior authentication. An empty Credentials body is rejected
 * with 401 before any session is opened. Otherwise the user is looked up with UserDAO, and on a
 * match BearerTokenManager issues a token that is sent back as JSON. A parsing failure gives 400
 * and any other exception gives 500.
 */
package si.quasara.blagajna.mealregistration.service.api.handlers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.rest.AbstractJsonPostHandler;
import si.quasara.blagajna.common.rest.ParsingException;
import si.quasara.blagajna.mealregistration.service.api.BearerTokenManager;
import si.quasara.blagajna.mealregistration.service.api.CorsWrapper;
import si.quasara.blagajna.mealregistration.service.api.MealRegistrationApiService;
import si.quasara.blagajna.mealregistration.service.api.dto.BearerToken;
import si.quasara.blagajna.mealregistration.service.api.dto.Credentials;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class LoginHandler extends AbstractJsonPostHandler<Credentials, BearerToken> {

    private final Logger LOG = Logger.getLogger(MealRegistrationApiService.class);

    public LoginHandler() {
        // Tells the base class to deserialize the request body into Credentials.
        super(Credentials.class);
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        new CorsWrapper(){
            @Override
            protected void corsHandled() throws IOException {
                LOG.info("Received login request.");

                try {
                    Credentials credentials = getRequestBody(httpExchange);
                    // Rejecting empty credentials here avoids opening a database session.
                    if (credentials.isEmpty()) {
                        sendUnauthorizedResponse(httpExchange);
                        return;
                    }
                    Session session = HibernateUtils.createSession();
                    try {
                        User user = UserDAO.getInstance(session).find(credentials.getUsername(), credentials.getPassword(), true, true);
                        // An unknown user and a wrong password get the same "Invalid credentials"
                        // 401 response. The early return still runs the finally block, which
                        // closes the session.
                        if (user == null) {
                            sendUnauthorizedResponse(httpExchange);
                            return;
                        }
                        // The token comes from the shared BearerTokenManager instance and is
                        // serialized as the JSON response body.
                        BearerToken bearerToken = BearerTokenManager.getInstance().createToken(user);
                        send(httpExchange, bearerToken);
                    }
                    finally {
                        session.close();
                    }
                } catch (ParsingException e) {
                    LOG.error("ParsingException in LoginHandler", e);
                    sendResponse(httpExchange, HttpURLConnection.HTTP_BAD_REQUEST, ObjectUtils.coalesce(e.getMessage(), "Can not parse request body."));
                }
                catch (Exception e) {
                    LOG.error("Error in LoginHandler", e);
                    sendResponse(httpExchange, HttpURLConnection.HTTP_INTERNAL_ERROR, ObjectUtils.coalesce(e.getMessage(), "Error occurs while handling request."));
                }
            }

            private void sendUnauthorizedResponse(HttpExchange httpExchange) throws IOException {
                sendResponse(httpExchange, HttpURLConnection.HTTP_UNAUTHORIZED, "Invalid credentials");
            }
        }.handleCors(httpExchange);
    }
}
