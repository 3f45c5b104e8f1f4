/*
 * Implements the Clock client over two RESTEasy proxies built from one client whose filters add
 * JSON mapping and digest authentication. Each public method calls a proxy with the fixed
 * subscription and account ids and repeats the call once if it fails with NotAuthorizedException.
 * Any remaining failure is wrapped in ClockServiceApiException. The retry works because
 * ClockAuthentication stores an Authorization header from the rejected response, and the second
 * request to the same path sends it.
 */
package si.quasara.clock;

import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

import si.quasara.clock.service.ClockServiceBaseApi;
import si.quasara.clock.service.ClockServicePmsApi;
import si.quasara.clock.service.dto.Booking;
import si.quasara.clock.service.dto.ChargeList;
import si.quasara.clock.service.dto.ChargeTemplate;
import si.quasara.clock.service.dto.ErrorResponse;
import si.quasara.clock.service.dto.Folio;

public class ClockServiceApiClientImpl implements ClockServiceApiClient {

	/**
	 * Every endpoint of both proxies is resolved against this one host, which the system property
	 * quasara.clock.hostname may replace.
	 */
	private final static String HOST_NAME = System.getProperty("quasara.clock.hostname", "https://sky-eu1.clock-software.com");
	private final ResteasyClient client;
	private final Long subscriptionId;
	private final Long accountId;
	private final ClockServiceBaseApi baseApi;
	private final ClockServicePmsApi pmsApi;

	/**
	 * Order matters here: the client must exist before the two proxies are built from it.
	 */
	public ClockServiceApiClientImpl(String apiUser, String apiKey,
			Long subscriptionId, Long accountId) {
		this.subscriptionId = subscriptionId;
		this.accountId = accountId;
		this.client = getClient(apiUser, apiKey);
		this.baseApi = getBaseApi();
		this.pmsApi = getPmsApi();
	}

	private ClockServiceBaseApi getBaseApi() {
		return client.target(HOST_NAME).proxy(ClockServiceBaseApi.class);
	}

	private ClockServicePmsApi getPmsApi() {
		return client.target(HOST_NAME).proxy(ClockServicePmsApi.class);
	}

	private ResteasyClient getClient(String apiUser, String apiKey) {
		try {
			return new ResteasyClientBuilderImpl()
					.register(new ResteasyJackson2Provider())
					.register(new ClockAuthentication(apiUser, apiKey))
					.build();
		} catch (Exception e) {
			// Builder failures become unchecked, so constructing this class can throw
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	// Each call is retried once on 401 so the digest challenge can be answered.
	@Override
	public List<Booking> findBooking(String searchText)
			throws ClockServiceApiException {
		try {
			try {
				// The same text is sent as both the room name and the main guest free text query
				// parameter.
				return pmsApi.findBooking(subscriptionId, accountId, searchText,
						searchText);
			} catch (NotAuthorizedException e) {
				return pmsApi.findBooking(subscriptionId, accountId, searchText,
						searchText);
			}
		} catch (Exception e) {
			throw new ClockServiceApiException(e);
		}
	}

	@Override
	public Folio getFolio(Long bookingId) throws ClockServiceApiException {
		try {
			try {
				return pmsApi.getFolio(subscriptionId, accountId, bookingId);
			} catch (NotAuthorizedException e) {
				return pmsApi.getFolio(subscriptionId, accountId, bookingId);
			}
		} catch (Exception e) {
			throw new ClockServiceApiException(e);
		}
	}

	@Override
	public void addCharges(Long folioId, ChargeList chargeList)
			throws ClockServiceApiException {
		try {
			try {
				baseApi.createCharges(subscriptionId, accountId, folioId,
						chargeList);
			} catch (NotAuthorizedException e) {
				baseApi.createCharges(subscriptionId, accountId, folioId,
						chargeList);
			}

		} catch (Exception e) {
			// Only this method maps failures through handleResponseException, so only charge
			// creation surfaces the server's error text as the exception message.
			throw handleResponseException(e);
		}

	}

	@Override
	public List<ChargeTemplate> getChargeTemplates()
			throws ClockServiceApiException {
		try {
			try {

				return baseApi.getChargeTemplates(subscriptionId, accountId);

			} catch (NotAuthorizedException e) {
				return baseApi.getChargeTemplates(subscriptionId, accountId);
			}
		} catch (Exception e) {
			throw new ClockServiceApiException(e);
		}
	}

	/**
	 * For a BadRequestException whose response has a body, the body is read as ErrorResponse. If
	 * it carries an error string, that string becomes the message; for example, a 400 response
	 * with error text X yields ClockServiceApiException(X, e).
	 */
	private ClockServiceApiException handleResponseException(Exception e) {
		if (e instanceof BadRequestException) {
			BadRequestException er = (BadRequestException) e;
			Response response = er.getResponse();
			if (response.hasEntity()) {
				ErrorResponse errorResponse = response
						.readEntity(ErrorResponse.class);
				if (errorResponse != null && errorResponse.getError() != null) {
					return new ClockServiceApiException(errorResponse.getError(),
							e);
				}
			}
		}
		// Any other exception type, an empty body or a missing error field falls back to wrapping
		// the exception alone.
		return new ClockServiceApiException(e);
	}

}
