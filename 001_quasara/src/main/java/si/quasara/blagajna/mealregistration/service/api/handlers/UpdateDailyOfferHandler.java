/*
 * Changes the logged-in user's meal choice for one daily offer. The posted DailyOffer JSON names
 * the offer id and at most one line flagged as selected. The handler reloads the stored offer and
 * maps the selected line id to its catalog product. It refuses the change when the registration is
 * consumed or the offer date has passed. Otherwise it registers or unregisters inside a
 * transaction and returns the offer re-converted through Converter. Failures map to 400, 401, 403,
 * 404 or 500, and the session is always closed in finally.
 */
package si.quasara.blagajna.mealregistration.service.api.handlers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.rest.AbstractJsonPostHandler;
import si.quasara.blagajna.common.rest.ParsingException;
import si.quasara.blagajna.mealregistration.MealRegistrationsManager;
import si.quasara.blagajna.mealregistration.service.api.AuthenticationWrapper;
import si.quasara.blagajna.mealregistration.service.api.CorsWrapper;
import si.quasara.blagajna.mealregistration.service.api.MealRegistrationApiService;
import si.quasara.blagajna.mealregistration.service.api.dto.DailyOffer;
import si.quasara.blagajna.mealregistration.service.api.dto.DailyOfferLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.dao.DailyOfferDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ValidationException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class UpdateDailyOfferHandler extends AbstractJsonPostHandler<DailyOffer, DailyOffer> {

    private final Logger LOG = Logger.getLogger(MealRegistrationApiService.class);

    public UpdateDailyOfferHandler() {
        // Tells the base class to deserialize the request body into the DailyOffer DTO.
        super(DailyOffer.class);
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        LOG.info("Received UpdateDailyOffer request.");

        new CorsWrapper() {
            @Override
            protected void corsHandled() {
                new AuthenticationWrapper() {
                    @Override
                    public void execute(final Long userId) throws IOException {
                        try {
                            // The body is parsed before a session is opened; a ParsingException
                            // becomes 400 below.
                            DailyOffer dailyOffer = getRequestBody(httpExchange);
                            Session session = HibernateUtils.createSession();
                            try {
                                User user = UserDAO.getInstance(session).findById(userId, false);
                                if (user == null || user.isDeleted()) {
                                    LOG.error("User not authorized - deleted");
                                    sendResponse(httpExchange, HttpURLConnection.HTTP_UNAUTHORIZED, "Unauthorized - user deleted.");
                                    return;
                                }
                                // The manager is scoped to the current organization unit and the
                                // user's party. It is used both for the write and for re-reading
                                // the result.
                                MealRegistrationsManager manager = new MealRegistrationsManager(Party.currentOrganizationUnit());
                                manager.setParty(user.getParty());

                                // The client's DTO supplies only the offer id and line ids. The
                                // date, type and lines all come from the stored offer.
                                si.quasara.blagajna.product.catalog.data.DailyOffer persistentDailyOffer = DailyOfferDAO.getInstance(session)
                                        .findById(dailyOffer.getId(), false);
                                if (persistentDailyOffer == null) {
                                    String message = "Daily offer with ID " + dailyOffer.getId() + " does not exists.";
                                    LOG.error(message);
                                    sendResponse(httpExchange, HttpURLConnection.HTTP_NOT_FOUND, message);
                                    return;
                                }
                                // Two selected lines make getSelectedLine throw
                                // ValidationException. That is not a ParsingException, so it
                                // reaches the general catch and returns 500 with "Only one line
                                // per day can be selected."
                                DailyOfferLine selectedLine = getSelectedLine(dailyOffer);
                                CatalogProduct selectedProduct = getSelectedProduct(persistentDailyOffer, selectedLine);
                                // A selected line id that is not among the stored lines gives 404.
                                // When no line is selected, this check is skipped and the request
                                // unregisters.
                                if (selectedLine != null && selectedProduct == null) {
                                    String message = "Selected product with ID " + selectedLine.getId() + " is not available any more";
                                    LOG.error(message);
                                    sendResponse(httpExchange, HttpURLConnection.HTTP_NOT_FOUND, message);
                                    return;
                                }
                                MealRegistration registration = RegistrationManager.getRegistration(Party.currentOrganizationUnit(), persistentDailyOffer.getType(),
                                        user.getParty(), persistentDailyOffer.getDate(), session);
                                // The change is refused with 403 when the registration was already
                                // consumed or the offer date is before now.
                                if ((registration != null && registration.isConsumed()) || persistentDailyOffer.getDate().before(new Date())) {
                                    String message = "This registration to daily offer can not be altered any more.";
                                    LOG.error("This registration to daily offer can not be altered any more.");
                                    sendResponse(httpExchange, HttpURLConnection.HTTP_FORBIDDEN, "This registration to daily offer can not be altered any more.");
                                    return;
                                }
                                // The transaction covers only the register or unregister call; the
                                // checks above run outside it.
                                Transaction tx = session.beginTransaction();
                                // If no line is selected, for example when every line has
                                // selected=false, the user's registration for that date and type
                                // is removed.
                                if (selectedProduct == null) {
                                    manager.unregister(session, persistentDailyOffer.getDate(), persistentDailyOffer.getType(), user.getParty());
                                }
                                else {
                                    manager.register(session, persistentDailyOffer.getDate(), persistentDailyOffer.getType(),
                                            user.getParty(), selectedProduct);
                                }
                                tx.commit();
                                // The registration is read again after the commit so the response
                                // shows what was stored. Converter then marks the line of the
                                // registered product.
                                MealRegistration updatedRegistration = manager.getRegistration(session,
                                        persistentDailyOffer.getDate(), persistentDailyOffer.getType(), user.getParty());
                                send(httpExchange, Converter.convert(persistentDailyOffer, updatedRegistration));
                            }
                            finally {
                                session.close();
                            }
                        } catch (ParsingException e) {
                            LOG.error("ParsingException in UpdateDailyOfferHandler", e);
                            sendResponse(httpExchange, HttpURLConnection.HTTP_BAD_REQUEST, ObjectUtils.coalesce(e.getMessage(), "Can not parse request body."));
                        }
                        catch (Exception e) {
                            LOG.error("Error in UpdateDailyOfferHandler", e);
                            sendResponse(httpExchange, HttpURLConnection.HTTP_INTERNAL_ERROR, ObjectUtils.coalesce(e.getMessage(), "Error occurs while handling request."));
                        }
                    }

                    // Lines are matched by id against the stored offer. Null is returned both when
                    // nothing was selected and when the id is not found; the caller tells these
                    // apart through selectedLine.
                    private CatalogProduct getSelectedProduct(si.quasara.blagajna.product.catalog.data.DailyOffer persistentDailyOffer,
                                                              DailyOfferLine selectedLine) {
                        if (selectedLine == null) {
                            return null;
                        }
                        for (si.quasara.blagajna.product.catalog.data.DailyOfferLine dailyOfferLine : persistentDailyOffer.getLines()) {
                            if (dailyOfferLine.getId().equals(selectedLine.getId())) {
                                return dailyOfferLine.getCatalogProduct();
                            }
                        }
                        return null;
                    }

                    // Scans every line. Zero selected lines, or an empty list, returns null; a
                    // second selected line throws ValidationException.
                    private DailyOfferLine getSelectedLine(DailyOffer dailyOffer) {
                        DailyOfferLine selected = null;
                        for (DailyOfferLine line : dailyOffer.getLines()) {
                            if (line.isSelected()) {
                                if (selected != null) {
                                    throw new ValidationException("Only one line per day can be selected.");
                                }
                                else {
                                    selected = line;
                                }
                            }
                        }
                        return selected;
                    }

                    @Override
                    public void onNotAuthorized() throws IOException {
                        sendResponse(httpExchange, HttpURLConnection.HTTP_UNAUTHORIZED, "User not authorized.");
                    }
                }.validate(httpExchange.getRequestHeaders());
            }
        }.handleCors(httpExchange);
    }
}
