/*
 * Channels a communication can use. Communication stores them by constant name, so renaming a
 * constant stops it matching saved rows; labels come from keys such as "CommunicationType.SMS".
 */
package si.quasara.crm.data.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum CommunicationType implements Localized {
    MEETING, EMAIL, PHONE_CALL, MISSED_PHONE_CALL, FAX, SMS, LETTER;

    public String toLocalizedString() {
        return I18n.i18n("CommunicationType." + name());
    }
}
