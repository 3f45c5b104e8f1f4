/*
 * Shared constants: a crypto version number and the test and live sync endpoints of the cloud
 * Terminal API.
 */
package si.quasara.adyen.terminal.common;

public class AdyenConstants {

	public final static Integer SECURITY_KEY_CRYPTO_VERSION = 1;
	public final static String CLOUD_TERMAL_API_SYNC_TEST_ENDPOINT = "https://terminal-api-test.adyen.com/sync";
	public final static String CLOUD_TERMAL_API_SYNC_LIVE_EU_ENDPOINT = "https://terminal-api-live.adyen.com/sync";

}
