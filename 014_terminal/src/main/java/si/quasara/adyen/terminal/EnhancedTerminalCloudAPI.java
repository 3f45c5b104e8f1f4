/*
 * Wraps the Adyen cloud Sync resource with JSON handling. A TerminalAPIRequest is serialised with
 * the library's Terminal API Gson, posted through Sync with an optional idempotency key, and the
 * reply is parsed back into a TerminalAPIResponse. Callers must be ready for a null response.
 */
package si.quasara.adyen.terminal;

import com.adyen.ApiKeyAuthenticatedService;
import com.adyen.Client;
import com.adyen.model.RequestOptions;
import com.adyen.model.terminal.TerminalAPIRequest;
import com.adyen.model.terminal.TerminalAPIResponse;
import com.adyen.service.exception.ApiException;
import com.adyen.service.resource.terminal.cloud.Sync;
import com.adyen.terminal.serialization.TerminalAPIGsonBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

public class EnhancedTerminalCloudAPI extends ApiKeyAuthenticatedService {

	// resources
	private final Sync terminalApiSync;
	
	// Gson
	private final Gson terminalApiGson;

	public EnhancedTerminalCloudAPI(Client client) {
		super(client);
		this.terminalApiSync = new Sync(this);
		this.terminalApiGson = TerminalAPIGsonBuilder.create();
	}

	public TerminalAPIResponse sync(TerminalAPIRequest terminalAPIRequest) throws IOException, ApiException {
		// Sends without an idempotency key, so the request goes out with default options.
		return sync(terminalAPIRequest, null);
	}
	
	public TerminalAPIResponse sync(TerminalAPIRequest terminalAPIRequest, String idempotencyKey) throws IOException, ApiException {

		String jsonRequest = terminalApiGson.toJson(terminalAPIRequest);

		String jsonResponse = sendRequest(idempotencyKey, jsonRequest);

		// an empty or plain "ok" response carries no payload
		if (jsonResponse == null || jsonResponse.isEmpty() || "ok".equals(jsonResponse)) {
			return null;
		}

		// The TypeToken gives Gson the full target type. Malformed JSON fails with Gson's
		// unchecked parsing exception rather than ApiException.
		return terminalApiGson.fromJson(jsonResponse, new TypeToken<TerminalAPIResponse>() {}.getType());
	}

	/**
	 * A null key selects the plain request overload. Any other value, even an empty string, is put
	 * into RequestOptions as the idempotency key.
	 */
	private String sendRequest(String idempotencyKey, String jsonRequest) throws ApiException, IOException {
		if (idempotencyKey == null) {
			return terminalApiSync.request(jsonRequest);
		}
		RequestOptions requestOptions = new RequestOptions();
		requestOptions.setIdempotencyKey(idempotencyKey);
		return terminalApiSync.request(jsonRequest, requestOptions);
	}
}
