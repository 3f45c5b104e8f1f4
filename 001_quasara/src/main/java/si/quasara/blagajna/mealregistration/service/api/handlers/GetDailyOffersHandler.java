/*
 * Returns a JSON list of daily offers for the logged-in user, within a window given by the
 * fromEpoch and toEpoch query parameters. CorsWrapper runs first and calls corsHandled, which runs
 * AuthenticationWrapper; that wrapper either supplies the user id to execute or calls
 * onNotAuthorized. execute opens a Hibernate session and loads the user. It fetches offers through
 * MealRegistrationsManager, scoped to the current organization unit and the user's party, and
 * sorts them. It then looks up each day's registration and converts each offer with Converter. The
 * session is closed in a finally block, and any exception becomes a 500 response.
 */
package si.quasara.blagajna.mealregistration.service.api.handlers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.rest.AbstractJsonHandler;
import si.quasara.blagajna.mealregistration.MealRegistrationsManager;
import si.quasara.blagajna.mealregistration.service.api.AuthenticationWrapper;
import si.quasara.blagajna.mealregistration.service.api.CorsWrapper;
import si.quasara.blagajna.mealregistration.service.api.MealRegistrationApiService;
import si.quasara.blagajna.mealregistration.service.api.dto.DailyOffer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class GetDailyOffersHandler extends AbstractJsonHandler<List<DailyOffer>> {

    /**
     * The logger uses the service class's category, which the other handlers here also use.
     */
    private final Logger LOG = Logger.getLogger(MealRegistrationApiService.class);
    /**
     * Returned from getDateFormat to the base JSON handler, which uses it when writing dates.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd");

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        LOG.info("Received GetDailyOffers request.");

        new CorsWrapper() {
            @Override
            protected void corsHandled() {
                new AuthenticationWrapper() {
                    @Override
                    public void execute(Long userId) throws IOException {
                        try {
                            // The interval is parsed before a session is opened. A bad query
                            // string throws IllegalArgumentException, which the outer catch turns
                            // into a 500 carrying that message.
                            DateTimeInterval dateTimeInterval = getDateTimeInterval();
                            Session session = HibernateUtils.createSession();
                            try {
                                User user = UserDAO.getInstance(session).findById(userId, false);
                                // A user who is missing or flagged deleted gets 401. The return
                                // happens inside the try, so the finally block still closes the
                                // session.
                                if (user == null || user.isDeleted()) {
                                    LOG.error("User not authorized - deleted");
                                    sendResponse(httpExchange, HttpURLConnection.HTTP_UNAUTHORIZED, "Unauthorized - user deleted.");
                                    return;
                                }
                                List<DailyOffer> offers = new ArrayList<>();
                                MealRegistrationsManager manager = new MealRegistrationsManager(Party.currentOrganizationUnit());
                                manager.setParty(user.getParty());
                                // The offers are copied into a new ArrayList so they can be sorted
                                // by the offer's natural ordering without changing whatever
                                // collection the manager returned.
                                List<si.quasara.blagajna.product.catalog.data.DailyOffer> dailyOffers = new ArrayList<>(
                                        manager.getDailyOffers(session, dateTimeInterval));
                                Collections.sort(dailyOffers);
                                for (si.quasara.blagajna.product.catalog.data.DailyOffer dailyOffer : dailyOffers) {
                                    // One lookup is made per offer, keyed by offer type, user
                                    // party and offer date. A null result reaches Converter as
                                    // "nothing selected".
                                    MealRegistration registration = RegistrationManager.getRegistration(Party.currentOrganizationUnit(), dailyOffer.getType(),
                                            user.getParty(), dailyOffer.getDate(), session);
                                    offers.add(Converter.convert(dailyOffer, registration));
                                }
                                send(httpExchange, offers);
                            }
                            finally {
                                session.close();
                            }
                        } catch (Exception e) {
                            LOG.error("Error in GetDailyOffersHandler", e);
                            // The exception message may be null, so a fixed text is used in that
                            // case.
                            sendResponse(httpExchange, HttpURLConnection.HTTP_INTERNAL_ERROR, ObjectUtils.coalesce(e.getMessage(), "Error occurs while handling request."));
                        }
                    }

                    @NotNull
                    private DateTimeInterval getDateTimeInterval() throws UnsupportedEncodingException {
                        try {
                            Map<String, List<String>> queryValues = splitQuery(httpExchange.getRequestURI());
                            // Only the first value of each parameter is used. A missing parameter
                            // causes a NullPointerException and a non-number causes a
                            // NumberFormatException; both become the IllegalArgumentException
                            // below. Values are milliseconds since the epoch, so fromEpoch=1000
                            // means one second after it.
                            final String fromEpoch = queryValues.get("fromEpoch").get(0);
                            final String toEpoch = queryValues.get("toEpoch").get(0);
                            return new DateTimeInterval(
                                    new Date(Long.parseLong(fromEpoch)),
                                    new Date(Long.parseLong(toEpoch)));
                        } catch (Exception e) {
                            throw new IllegalArgumentException("Can not parse date time interval from supplied query string.");
                        }
                    }

                    @Override
                    public void onNotAuthorized() throws IOException {
                        // validate calls this when the request headers do not authenticate a user.
                        sendResponse(httpExchange, HttpURLConnection.HTTP_UNAUTHORIZED, "User not authorized.");
                    }
                }.validate(httpExchange.getRequestHeaders());
            }
        }.handleCors(httpExchange);
    }

    @Override
    protected SimpleDateFormat getDateFormat() {
        return DATE_FORMAT;
    }
}
