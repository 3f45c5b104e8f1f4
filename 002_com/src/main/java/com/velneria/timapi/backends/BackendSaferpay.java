package com.velneria.timapi.backends;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.TransactionType;

/**
 * Stand-in for the terminal library's backend for the Saferpay service, which carries out transactions in the vendor's cloud. The library is not served by any registry
 * and its device protocol is not rebuilt here, so every transaction fails with API_CONNECT_FAIL_SERVER, which callers
 * handle as an unreachable terminal.
 */
public class BackendSaferpay extends Backend {

	public BackendSaferpay(Terminal terminal) {
		super(terminal);
	}

	@Override
	public TransactionResponse transaction(TransactionType type, TransactionRequest request) throws TimException {
		throw new TimException(ResultCode.API_CONNECT_FAIL_SERVER, "No Saferpay connection in this build");
	}
}
