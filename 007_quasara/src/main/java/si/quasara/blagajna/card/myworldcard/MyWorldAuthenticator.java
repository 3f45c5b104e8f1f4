/*
 * Builds the MyWorld service authenticator from the dealer username and secret stored in the
 * organization unit settings, which are read when the object is constructed.
 */
package si.quasara.blagajna.card.myworldcard;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.myworld.service.Authenticator;

public class MyWorldAuthenticator extends Authenticator {
	
	public MyWorldAuthenticator() {
		//
		// Set MyWorld dealer username and secret
		//		
		super(OrganizationUnitSettings.getInstance().getMyWorldDealerUsername(), OrganizationUnitSettings.getInstance().getMyWorldSecret());
	}

}
