/*
 * Kinds of electronic address, each with a localized label and a validation hook; subtypes such as
 * home or work email point to a main type.
 */
package si.quasara.blagajna.party.data.common.address;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ElectronicAddressType implements Localized {

    EMAIL, HOME_EMAIL(EMAIL), WORK_EMAIL(EMAIL), MAILING_LIST_EMAIL(EMAIL),
    INVOICE_EMAIL_INTERNAL(EMAIL), INVOICE_EMAIL_EXTERNAL(EMAIL),
    URL, HOME_URL(URL), WORK_URL(URL),
    MSN, GTALK, SKYPE, ICQ, JABBER, REMOTE_ACCESS, OTHER;

    private ElectronicAddressType mainType;

    private ElectronicAddressType() {}

    private ElectronicAddressType(ElectronicAddressType mainType) {
        this.mainType = mainType;
    }

    public ElectronicAddressType getMainType() {
        // A constant without a main type reports itself, e.g. WORK_EMAIL gives EMAIL and EMAIL
        // gives EMAIL.
        return mainType == null ? this : mainType;
    }

    public String toLocalizedString() {
        return I18n.i18n("ElectronicAddressType." + name());
    }

    public void validate(String address) {}

}
