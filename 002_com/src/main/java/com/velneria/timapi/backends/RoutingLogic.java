package com.velneria.timapi.backends;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettingsImmutable;
import com.velneria.timapi.TransactionData;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.constants.TransactionType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Actual routing logic.
 * The purpose of this class is to route transaction requests and other relevant calls
 * (such as fetching transaction details) to those backend instances always matching
 * the backend for which the transaction/data has been created on
 * 
 */
public class RoutingLogic {

	public static final String CLASS_NAME = RoutingLogic.class.getCanonicalName();

	public RoutingLogic(BackendRouting parent) {
		// The logger name is the terminal's logger name plus this package name with the
		// Terminal.LOGGER_NAME prefix cut off. substring throws if the package name is shorter
		// than that prefix.
		logger = Logger.getLogger(parent.getTerminal().getLoggerName() + this.getClass().getPackage().getName().substring(Terminal.LOGGER_NAME.length()));
		logger.entering(CLASS_NAME, "<constructor>");
		final TerminalSettingsImmutable settings = parent.getTerminal().getSettings();

		// SIXml is always created first. It is the fallback for every lookup and the first entry
		// in allSupportedRoutes.
		addSixmlRoute(parent);

		// The Saferpay backend is added only when terminal ID, credentials and customer ID are all
		// set.
		if (settings.getSaferpayTerminalId() != null && settings.getSaferpayCredentials() != null && settings.getSaferpayCustomerId() != null) {
			addSaferPayRoute(parent);
		}

		logger.exiting(CLASS_NAME, "<constructor>");
	}

    public void dispose() {
		// Every backend is disposed before the lists are cleared. Afterwards, all route methods
		// return null.
		for (Backend backend : allSupportedRoutes) {
			backend.dispose();
		}
        allSupportedRoutes.clear();
        routeSaferpayAlias = null;
        routesSixTrxRefNum.clear();
        routesRefNumber.clear();
        defaultBackend = null;
    }

	private void addSixmlRoute(BackendRouting parent) {
		//
		// Assign SIXml Route as Default Route
		//
		logger.info("Assign SIXml Route as Default Route");
		defaultBackend = new BackendSixml(parent.getTerminal());
		defaultBackend.addListener(new ForwardListener(parent));

		allSupportedRoutes.add(defaultBackend);
	}

	private void addSaferPayRoute(BackendRouting parent) {
		//
		// Assign SaferPay as Alternate Route
		//
		logger.info("Assign SaferPay as Alternate Route");
		BackendSaferpay backendSaferpay = new BackendSaferpay(parent.getTerminal());
		backendSaferpay.addListener(new ForwardListener(parent));

		allSupportedRoutes.add(backendSaferpay);

		//
		// Assign SaferPay
		//
		routesSixTrxRefNum.add(new RouteBySixTrxRefNum(SixTransactionReference.SourceID.SOURCE_SPECIAL, 0, SixTransactionReference.ReferenceType.REFTYPE_SAFERPAY, backendSaferpay));

		// This is a catch-all route. With Saferpay configured, every parseable SIX trans-ref
		// routes to Saferpay, and the default is never reached through findRouteBySixTrxRefNum.
		routesSixTrxRefNum.add(new RouteBySixTrxRefNum(null, -1, null, backendSaferpay));

		//
		// Requests, having alias value
		//
		routeSaferpayAlias = backendSaferpay;
	}

	/**
	 * Returns the route for newly created objects.
	 * (create-response,...)
	 */
	public Backend routeDefault() {
		return defaultBackend;
	}

	/**
	 * Returns the backend a given transaction shall be routed to
	 */
	public Backend routeTransaction(TransactionType transtype, TransactionRequest request) {
		// The priority is Saferpay alias, then SIX trans-ref, then terminal trans-ref, then the
		// default backend.
		if (request.getTransactionData() != null) {
			TransactionData trxData = request.getTransactionData();
			
			if (trxData.getSaferpayAlias() != null && routeSaferpayAlias != null) {
				return routeSaferpayAlias;
			}
			if (trxData.getSixTrxRefNum() != null) {
				// either use the SIXTransRef
				Backend backend = findRouteBySixTrxRefNum(new SixTransactionReference(trxData.getSixTrxRefNum()));
				if(backend != null) {
					// if we found a result: use that
					return backend;
				}
			}
			if(trxData.getTrmTransRef() != null) {
				// or the rxData's trmtransref
				Backend backend = findRouteByRefNum(new TrmTransRef(trxData.getTrmTransRef()));
				if(backend != null) {
					return backend;
				}
			}
		}
		
		// otherwise return the default backend
		return defaultBackend;
	}

	/**
	 * Returns the backend a given six trans-ref belongs to
	 */
	public Backend routeSixTransRef(String transRef) {
		// A malformed transRef throws IllegalArgumentException. Only a parseable reference without
		// a matching route returns the default.
		Backend backend = findRouteBySixTrxRefNum(new SixTransactionReference(transRef));
		if(backend != null) {
			return backend;
		}

		return defaultBackend;
	}

	/**
	 * @return a list of all registered routes
	 */
	public List<Backend> getAllSupportedRoutes() {
		// This returns the live list, so changes made by the caller alter which backends dispose()
		// reaches.
		return allSupportedRoutes;
	}
	
	/**
	 * Find the backend, the given six trans-ref belongs to
	 */
	protected Backend findRouteBySixTrxRefNum(SixTransactionReference transRef) {
		// The first matching route wins, so specific routes must be added before wildcard routes.
		for(RouteBySixTrxRefNum rv : routesSixTrxRefNum) {
			if(rv.matches(transRef)) {
				return rv.getBackend();
			}
		}
		
		return null;
	}

	/**
	 * Find the backend, the given reference ID belongs to
	 */
	protected Backend findRouteByRefNum(TrmTransRef refNum) {
		for(RouteByReferenceNumber rv : routesRefNumber) {
			if(rv.matches(refNum)) {
				return rv.getBackend();
			}
		}
		return null;
	}
	
	
	/*
	 * Store available backend routes.
	 * All of this is initialized during object creation, but
	 * has different calls to extract this data from the routing logic
	 */
	private List<RouteByReferenceNumber> routesRefNumber = new ArrayList<RouteByReferenceNumber>();
	private List<RouteBySixTrxRefNum> routesSixTrxRefNum = new ArrayList<RouteBySixTrxRefNum>();
	private Backend routeSaferpayAlias = null;
	private List<Backend> allSupportedRoutes = new ArrayList<Backend>();
	private Backend defaultBackend;

	protected Logger logger = null;

}
