/*
 * Sends terminal requests straight to a terminal through the Adyen local Terminal API. It pairs a
 * TerminalLocalAPI built from the local config with one SecurityKey kept for the object's
 * lifetime.
 */
package si.quasara.adyen.terminal;

import com.adyen.Client;
import com.adyen.model.terminal.TerminalAPIRequest;
import com.adyen.model.terminal.TerminalAPIResponse;
import com.adyen.model.terminal.security.SecurityKey;
import com.adyen.service.TerminalLocalAPI;

public class AdyenLocalApiImpl extends AbstractAdyenApi {

	private final TerminalLocalAPI localApi;

	/**
	 * The same key is passed with every request, and the library uses it to encrypt the message.
	 */
	private final SecurityKey securityKey;
	
	public AdyenLocalApiImpl(LocalApiConfig localApiConfig, SecurityKey securityKey, String cashRegisterId, String terminalId, String applicationName) {
		super(cashRegisterId, terminalId, applicationName);
		this.securityKey = securityKey;
		this.localApi = new TerminalLocalAPI(new Client(localApiConfig.toConfig()));
	}

	/**
	 * Declared as throwing plain Exception, so any failure from the local call reaches the caller
	 * unwrapped.
	 */
	@Override
	protected TerminalAPIResponse executeRequest(TerminalAPIRequest request) throws Exception {
		return localApi.request(request, securityKey);
	}
}
