/*
 * Configures the Telekom service client with an SSL key built from the Moneta certificate and
 * password stored in organization unit settings.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu;

import java.io.IOException;

import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.UserException;
import si.quasara.moneta.TelekomServiceProvider;
import si.quasara.ssl.SigningException;
import si.quasara.ssl.SslKey;

public class MyTelekomServiceProvider extends TelekomServiceProvider {

    public MyTelekomServiceProvider() {
        super(getSslKey());
    }

    /**
     * Static because it must run before the super constructor. A SigningException becomes a
     * UserException that keeps its message, and an IOException is rethrown unchecked.
     */
    private static SslKey getSslKey() {
        CertData cert = OrganizationUnitSettings.getInstance().getMonetaCert();
        try {
            return new SslKey(cert.getCert(), cert.getPassword());
        } catch (SigningException e) {
            throw new UserException(e.getMessage(), e, e.getLocalizedMessage());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
