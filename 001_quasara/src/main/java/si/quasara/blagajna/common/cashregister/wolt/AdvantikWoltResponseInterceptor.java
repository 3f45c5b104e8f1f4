/*
 * Response interceptor that writes each payload passed to onPayloadReceived to the log at info
 * level, always labelled as a GET Order response.
 */
package si.quasara.blagajna.common.cashregister.wolt;

import org.apache.log4j.Logger;

import si.quasara.ordering.wolt.client.MyResponseInterceptor;

public class AdvantikWoltResponseInterceptor extends MyResponseInterceptor {

	public static final Logger LOG = Logger.getLogger(AdvantikWoltResponseInterceptor.class);

	@Override
	public void onPayloadReceived(String payload) {
		LOG.info("Wolt GET Order response: " + payload);
	}
}
