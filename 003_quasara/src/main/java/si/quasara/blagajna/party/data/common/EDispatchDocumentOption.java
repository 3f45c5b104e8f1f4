/*
 * Lists the ways a dispatch document can be sent to a party. Each constant gets a localized label
 * through an I18n key built from its name.
 */
package si.quasara.blagajna.party.data.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum EDispatchDocumentOption implements Localized
{
    NO_E_DISPATCH_DOCUMENT,
    E_DISPATCH_DOCUMENT_VIA_ABSOLUTE_READ;

    public String toLocalizedString()
    {
        // Builds keys like "EDispatchDocumentOption.NO_E_DISPATCH_DOCUMENT".
        return I18n.i18n("EDispatchDocumentOption." + name());
    }
}
