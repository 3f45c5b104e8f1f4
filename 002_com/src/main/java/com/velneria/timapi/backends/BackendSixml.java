package com.velneria.timapi.backends;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.TransactionType;

/**
 * Stand-in for the terminal library's backend for the SIXml protocol, which talks to the payment terminal over the network. The library is not served by any registry
 * and its device protocol is not rebuilt here, so every transaction fails with API_CONNECT_FAIL_TERMINAL, which callers
 * handle as an unreachable terminal.
 */
public class BackendSixml extends Backend {

	public BackendSixml(Terminal terminal) {
		super(terminal);
	}

	@Override
	public TransactionResponse transaction(TransactionType type, TransactionRequest request) throws TimException {
		throw new TimException(ResultCode.API_CONNECT_FAIL_TERMINAL, "No SIXml connection to the terminal in this build");
	}
}
