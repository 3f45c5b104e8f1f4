/*
 * Builds one RESTEasy client with Jackson JSON support and the API-key header filter, then makes a
 * proxy of the annotated API interface bound to the base URL, and serves each client operation
 * through that proxy. List operations unwrap the data field of the wrapper response. The
 * reservations operation repackages reservations and folios into one object. Any exception raised
 * inside an operation, checked or unchecked, is wrapped in RentlioServiceApiException.
 */
package si.quasara.rentlio;

import java.util.List;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

import si.quasara.rentlio.service.v1.RentlioServiceApi;
import si.quasara.rentlio.service.v1.dto.InvoiceItem;
import si.quasara.rentlio.service.v1.dto.ListCurrentReservationsResponse;
import si.quasara.rentlio.service.v1.dto.Property;
import si.quasara.rentlio.service.v1.dto.ReservationsAndFoliosList;
import si.quasara.rentlio.service.v1.dto.Unit;
import si.quasara.rentlio.service.v1.dto.UnitType;
import si.quasara.rentlio.service.v1.dto.User;

public class RentlioServiceApiClientImpl implements RentlioServiceApiClient {

    static private final String HOST_NAME = "https://api.rentl.io";
    /**
     * When set, this system property replaces the default base URL; it is read only once, when the
     * constructor builds the proxy, so setting it later does not affect instances that already
     * exist.
     */
    static public final String HOST_NAME_PROPERTY = "rentlio.api.url";

    private final RentlioServiceApi api;
    private final ResteasyClient client;

    /**
     * Order matters: getApi reads the client field, so the client must be assigned first.
     */
    public RentlioServiceApiClientImpl(String apiKey) {
        this.client = getAuthenticatedClient(apiKey);
        this.api = getApi();
    }

    private RentlioServiceApi getApi() {
        return this.client.target(System.getProperty(HOST_NAME_PROPERTY, HOST_NAME)).proxy(RentlioServiceApi.class);
    }

    private ResteasyClient getAuthenticatedClient(String apiKey) {
        // The header filter is added to the already built client, so the proxy created from it
        // afterwards sends the key on every request.
        return (ResteasyClient) getClient().
                register(new RentlioAuthentication(apiKey));
    }

    private ResteasyClient getClient() {
        try {
            return new ResteasyClientBuilderImpl().
                    register(new ResteasyJackson2Provider()).
                    build();
        } catch (Exception e) {
            // Any failure while building the client becomes an unchecked RuntimeException, which
            // escapes the constructor without a declared exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public User getMe() throws RentlioServiceApiException {
        try {
            return api.getMe();
        } catch (Exception e) {
            // Wraps every exception, including the unchecked errors the JAX-RS proxy raises for
            // failing responses, so callers handle a single checked type.
            throw new RentlioServiceApiException(e);
        }
    }

    @Override
    public List<Property> getProperties() throws RentlioServiceApiException {
        try {
            // Only the data list is returned; the perPage and total values of the response are
            // dropped.
            return api.getProperties().getData();
        } catch (Exception e) {
            throw new RentlioServiceApiException(e);
        }
    }

    @Override
    public List<UnitType> getUnitTypes(int propertyId) throws RentlioServiceApiException {
        try {
            return api.getUnitTypes(propertyId).getData();
        } catch (Exception e) {
            throw new RentlioServiceApiException(e);
        }
    }

    @Override
    public List<Unit> getUnits(int propertyId) throws RentlioServiceApiException {
        try {
            return api.getUnits(propertyId).getData();
        } catch (Exception e) {
            throw new RentlioServiceApiException(e);
        }
    }

    @Override
    public ReservationsAndFoliosList getCurrentReservations(int propertyId) throws RentlioServiceApiException {
        try {
            // the today-reservations response carries both the reservations and their folios
            ListCurrentReservationsResponse currentReservationsResponse = api.getTodayReservations(propertyId);
            // Passes the two lists through as they are, with no copy.
            return new ReservationsAndFoliosList(
                    currentReservationsResponse.getReservations(),
                    currentReservationsResponse.getFolios());
        } catch (Exception e) {
            throw new RentlioServiceApiException(e);
        }
    }

    @Override
    public void sendInvoiceItems(int reservationId, List<InvoiceItem> items) throws RentlioServiceApiException {
        try {
            api.sendInvoiceItems(reservationId, items);
        } catch (Exception e) {
            throw new RentlioServiceApiException(e);
        }
    }
}
