/*
 * Wraps an authentication failure in a user-facing exception whose localized message asks the user
 * to have support check the credentials.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;

public class AuthenticatorException extends UserException {

    public AuthenticatorException(Throwable e) {
        super(e, I18n.i18n("AuthenticatorException",
                "Authentication failed.\nPlease contact support to check your credentials."));
    }
}
