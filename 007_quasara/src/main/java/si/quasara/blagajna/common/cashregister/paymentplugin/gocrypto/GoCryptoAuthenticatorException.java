/*
 * Wraps any failure raised while obtaining a GoCrypto authentication token. It keeps the original
 * cause and adds a translated message that tells the user to contact support about their
 * credentials.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;

public class GoCryptoAuthenticatorException extends UserException {

    public GoCryptoAuthenticatorException(Throwable cause) {
        super(cause, I18n.i18n("GoCryptoPlugin.AuthenticatorException", "Authentication to GoCrypto service failed.\nPlease contact support to check your credentials."));
    }
}
