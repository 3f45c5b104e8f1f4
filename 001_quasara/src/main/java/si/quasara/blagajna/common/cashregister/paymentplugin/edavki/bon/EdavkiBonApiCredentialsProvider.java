/*
 * Assembles the eDavki bon credentials from organization-unit settings. When either stored value
 * is empty, it substitutes the fixed user name "bonuser" and a calculated password.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.DefaultPasswordCalculator;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.edavki.bon.data.Credentials;

public class EdavkiBonApiCredentialsProvider {
    public static final long DEV_TAX_NUMBER = 18497888L;

    public Credentials getCredentials() {
        OrganizationUnitSettings organizationUnitSettings = OrganizationUnitSettings.getInstance();
        String username = organizationUnitSettings.getEdavkiBonUsername();
        String password = organizationUnitSettings.getEdavkiBonPassword();
        String establishmentId = organizationUnitSettings.getEdavkiBonEstablishmentId();
        if (username.isEmpty() || password.isEmpty()) {
            username = "bonuser";
            password = DefaultPasswordCalculator.getInstance().getCalculatedPassword();
        }
        // Development mode or a demo fiscalisation party sends DEV_TAX_NUMBER, matching the
        // staging endpoint that EdavkiBonApi picks under the same condition; otherwise it sends
        // the default party's tax number.
        return new Credentials(username, password,
            Application.isDevelopmentMode() || Party.defaultParty().isDemoFiscalisationParty() ? DEV_TAX_NUMBER : Party.defaultParty().getTaxNumber().longValue(),
            establishmentId);
    }
}
