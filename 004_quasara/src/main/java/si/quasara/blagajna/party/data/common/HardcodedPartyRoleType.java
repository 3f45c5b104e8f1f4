/*
 * Models party role types whose kind comes from a fixed enum rather than from user data. Each enum
 * constant carries two flags that say whether the role can be given to organizations and whether
 * it can be given to persons. The entity answers its applicability and display-name questions by
 * delegating to the constant it holds. The name passed to the constructor goes to the superclass,
 * but getName ignores it and returns the constant's localized text.
 */
package si.quasara.blagajna.party.data.common;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.Localized;

@Entity
public class HardcodedPartyRoleType extends PartyRoleType {

    /**
     * Each constant is declared as (organizations, persons); for example SUPPLIER is (true,
     * false), so it applies to organizations only, while USER applies to persons only.
     */
    public static enum HardcodedPartyRoleTypeType implements Localized {

        USER(false, true),
        CUSTOMER(true, true),
        SUPPLIER(true, false),
        CONSIGNEE(true, false),
        CONSIGNER(true, false),
        REVERSE_RECIPIENT(true, true),
        LESSEE(true, true);

        private boolean applicableToOrganizations;

        private boolean applicableToPersons;

        private HardcodedPartyRoleTypeType(boolean applicableToOrganizations,
                boolean applicableToPersons) {

            this.applicableToOrganizations = applicableToOrganizations;
            this.applicableToPersons = applicableToPersons;
        }

        public boolean isApplicableToOrganizations() {
            return applicableToOrganizations;
        }

        public boolean isApplicableToPersons() {
            return applicableToPersons;
        }

        @Override
        public String toLocalizedString() {
            return I18n.i18n("PartyRoleType." + name());
        }
    }

    /**
     * Persisted as the constant's name, so renaming a constant orphans rows that already hold the
     * old name.
     */
    @Enumerated(EnumType.STRING)
    private HardcodedPartyRoleTypeType type;

    /**
     * Leaves type null for the persistence layer; the applicability and name methods dereference
     * type, so it must be filled in before they are called.
     */
    public HardcodedPartyRoleType() {
        super();
    }

    public HardcodedPartyRoleType(String name, HardcodedPartyRoleTypeType type) {
        super(name);

        if (type == null) {
            throw new NullPointerException("type should not be null!");
        }

        this.type = type;
    }

    public HardcodedPartyRoleTypeType getType() {
        return type;
    }

    @Override
    public boolean isHardcodedType(HardcodedPartyRoleTypeType type) {
        return getType() == type;
    }

    @Override
	public boolean isHardcoded() {
		return true;
	}

	@Override
	public HardcodedPartyRoleTypeType getHardcodedTypeType() {
		return getType();
	}

	@Override
    public boolean isApplicableToOrganizations() {
        return type.isApplicableToOrganizations();
    }

    @Override
    public boolean isApplicableToPersons() {
        return type.isApplicableToPersons();
    }

    @Override
    public String getName() {
        // With the constant SUPPLIER, this looks up the key PartyRoleType.SUPPLIER.
        return type.toLocalizedString();
    }


}
