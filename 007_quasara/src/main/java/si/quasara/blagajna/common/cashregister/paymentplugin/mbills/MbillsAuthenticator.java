/*
 * Configures the mBills authenticator with the API key and the secret key, both read from the
 * organization unit settings when the object is constructed.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.mbills.service.Authenticator;

public class MbillsAuthenticator extends Authenticator
{
    public MbillsAuthenticator() {
        super(
            OrganizationUnitSettings.getInstance().getMbillsApiKey(),
            OrganizationUnitSettings.getInstance().getMbillsSecretKey()
        );
    }
}
