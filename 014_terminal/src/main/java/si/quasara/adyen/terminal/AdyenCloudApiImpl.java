/*
 * Sends terminal requests through the Adyen cloud Terminal API. The constructor builds a
 * TerminalCloudAPI from the config's Client settings, and executeRequest hands each request to its
 * synchronous call.
 */
package si.quasara.adyen.terminal;

import com.adyen.Client;
import com.adyen.model.terminal.TerminalAPIRequest;
import com.adyen.model.terminal.TerminalAPIResponse;
import com.adyen.service.TerminalCloudAPI;
import com.adyen.service.exception.ApiException;

import java.io.IOException;

public class AdyenCloudApiImpl extends AbstractAdyenApi {

	private final TerminalCloudAPI cloudApi;

	public AdyenCloudApiImpl(CloudApiConfig cloudApiConfig, String cashRegisterId, String terminalId, String applicationName) {
		super(cashRegisterId, terminalId, applicationName);
		this.cloudApi = new TerminalCloudAPI(new Client(cloudApiConfig.toConfig()));
	}

	/**
	 * IOException and ApiException from the library propagate unchanged.
	 */
	@Override
	protected TerminalAPIResponse executeRequest(TerminalAPIRequest request) throws IOException, ApiException {
		return cloudApi.sync(request);
	}
}
