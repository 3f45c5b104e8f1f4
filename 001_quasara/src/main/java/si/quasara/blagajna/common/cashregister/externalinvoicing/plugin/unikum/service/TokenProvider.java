package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;

/**
 * Class provides task token set in settings for requests to Unikum
 */
public class TokenProvider {

	private static TokenProvider instance;

	private TokenProvider() {
	}

	public static TokenProvider getInstance() {
		if (instance == null) {
			instance = new TokenProvider();
		}
		return instance;
	}

	/**
	 * Not cached; the token is read from the organization unit settings on every call.
	 */
	public String getToken() {
		return OrganizationUnitSettings.getInstance().getPmsServiceUnikumToken();
	}
}
