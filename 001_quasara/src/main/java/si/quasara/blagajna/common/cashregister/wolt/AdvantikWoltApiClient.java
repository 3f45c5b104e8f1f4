/*
 * Wolt API client whose calls all pass through DelegatingWoltApiClient to one WoltApiClientImpl,
 * built in the constructor from the given environment and API key plus a logging response
 * interceptor.
 */
package si.quasara.blagajna.common.cashregister.wolt;

import si.quasara.ordering.wolt.WoltEnvironment;
import si.quasara.ordering.wolt.client.v2.DelegatingWoltApiClient;
import si.quasara.ordering.wolt.client.v2.WoltApiClient;
import si.quasara.ordering.wolt.client.v2.WoltApiClientImpl;

public class AdvantikWoltApiClient extends DelegatingWoltApiClient  {

	private WoltApiClient delegate;

	public AdvantikWoltApiClient(WoltEnvironment woltEnvironment, String apiKey) {
		// The delegate is fixed here and never replaced, so getDelegate always returns the same
		// client.
		delegate = new WoltApiClientImpl(woltEnvironment, apiKey, new AdvantikWoltResponseInterceptor());
	}

	@Override
	protected WoltApiClient getDelegate() {
		return delegate;
	}
}
