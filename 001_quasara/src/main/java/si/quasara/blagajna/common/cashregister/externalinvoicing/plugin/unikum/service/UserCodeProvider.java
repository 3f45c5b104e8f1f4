/*
 * Lazily created singleton returning the Unikum user code from the organization unit settings; the
 * value is read afresh on each getCode call and never kept here.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;

/**
 * Class provides user set in settings as identifier in Unikum
 */
public class UserCodeProvider {

	private static UserCodeProvider instance;

	private UserCodeProvider() {

	}

	public static UserCodeProvider getInstance() {
		if (instance == null) {
			instance = new UserCodeProvider();
		}
		return instance;
	}

	public String getCode() {
		return OrganizationUnitSettings.getInstance().getPmsServiceUnikumUsercode();
	}

}
