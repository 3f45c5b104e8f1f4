/*
 * Lists the ways a user can authenticate; each constant's display text is looked up under the key
 * AuthenticationMethod plus its constant name.
 */
package si.quasara.blagajna.user.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum AuthenticationMethod implements Localized {
    USER_PASS,
    IBUTTON;

    @Override
    public String toLocalizedString() {
        return I18n.i18n("AuthenticationMethod." + name());
    }
}
