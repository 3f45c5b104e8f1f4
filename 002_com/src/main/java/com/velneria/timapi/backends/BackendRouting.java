package com.velneria.timapi.backends;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.constants.TransactionType;

/**
 * The terminal's backend: hands each request to the backend RoutingLogic picks for it. The chosen
 * backends report back through ForwardListener, so the terminal's listeners hear every outcome
 * from here.
 */
public class BackendRouting extends Backend {

	private final RoutingLogic routingLogic;

	public BackendRouting(Terminal terminal) {
		super(terminal);
		this.routingLogic = new RoutingLogic(this);
	}

	@Override
	public TransactionResponse transaction(TransactionType type, TransactionRequest request) throws TimException {
		return routingLogic.routeTransaction(type, request).transaction(type, request);
	}

	@Override
	public void transactionAsync(TransactionType type, TransactionRequest request) {
		routingLogic.routeTransaction(type, request).transactionAsync(type, request);
	}

	@Override
	public void dispose() {
		routingLogic.dispose();
		super.dispose();
	}
}
