/*
 * Lists the kinds of geographic address, records which kinds suit a person and which suit an
 * organization, and gives each kind a localized label. The filtering values method lets callers
 * offer only the kinds that fit the party being edited.
 */
package si.quasara.blagajna.party.data.common.address;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

/**
 * @see GeographicAddress
 */
public enum GeographicAddressType implements Localized {
    MAIN(true, true),
    WORK(true, false),
    BILLING(true, true),
    OLD(true, true),
    OTHER(true, true);

    /**
     * Set once by the constructor; WORK is the only kind not applicable to an organization.
     */
    private boolean isApplicableToPerson;
    private boolean isApplicableToOrganization;

    private GeographicAddressType(boolean applicableToPerson, boolean applicableToOrganization) {
        this.isApplicableToPerson = applicableToPerson;
        this.isApplicableToOrganization = applicableToOrganization;
    }

    public boolean isApplicableToPerson() {
        return isApplicableToPerson;
    }

    public boolean isApplicableToOrganization() {
        return isApplicableToOrganization;
    }

    @Override
    public String toLocalizedString() {
        return I18n.i18n("GeographicAddressType." + name());
    }

    /**
     * @param isPersonAddress if true - returns localized string for person.
     */
    public String toLocalizedString(boolean isPersonAddress) {
        // Only MAIN has separate wording for persons and organizations, under keys such as
        // "GeographicAddressType.MAIN.Person"; every other kind falls back to its plain key.
        if (this == MAIN) {
            return I18n.i18n("GeographicAddressType.MAIN." + (isPersonAddress ? "Person" : "Organization"));
        } else {
            return toLocalizedString(); //other enum types return just basic translated string
        }
    }

    /**
     * A kind is kept if it matches either requested flag, so values(false, true) yields MAIN,
     * BILLING, OLD, OTHER and values(false, false) yields an empty array; declaration order is
     * preserved.
     */
    public static GeographicAddressType[] values(boolean includeApplicableToPerson, boolean includeApplicableToOrganization) {
        List<GeographicAddressType> list = new ArrayList<GeographicAddressType>(values().length);
        for (GeographicAddressType type : GeographicAddressType.values()) {
            if ((includeApplicableToPerson && type.isApplicableToPerson()) || (includeApplicableToOrganization && type.isApplicableToOrganization())) {
                list.add(type);
            }
        }
        return list.toArray(new GeographicAddressType[list.size()]);
    }


}
