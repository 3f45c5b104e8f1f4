/*
 * Kinds of registered identifier, each flagged for use with persons, organizations or both. The
 * flags drive the filtered values lookup, and validate gives a type its format check before
 * RegisteredIdentifier stores a value.
 */
package si.quasara.blagajna.party.data.common.identifier;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum RegisteredIdentifierType implements Localized {
	
	EMSO(true, false),
	ID_CARD(true, false),
	PASSPORT(true, false),
	DRIVERS_LICENCE(true, false),
	REGISTRATION_NUMBER(true, true),
	BANK_ACCOUNT(true, true);
	
	private boolean isApplicableToPerson;
	
	private boolean isApplicableToOrganization;
	
	private RegisteredIdentifierType(boolean applicableToPerson, boolean applicableToOrganization) {
		isApplicableToPerson = applicableToPerson;
		isApplicableToOrganization = applicableToOrganization;
	}
	
	public boolean isApplicableToPerson() {
		return isApplicableToPerson;
	}
	
	public boolean isApplicableToOrganization() {
		return isApplicableToOrganization;
	}
	
	@Override
	public String toLocalizedString() {
		// The message key is the constant's name under a prefix, such as
		// RegisteredIdentifierType.EMSO.
		return I18n.i18n("RegisteredIdentifierType." + name());
	}
	
	/**
	 * Keeps declaration order and includes a type if it matches either requested flag.
	 * values(false, true) gives REGISTRATION_NUMBER and BANK_ACCOUNT, while values(false, false)
	 * gives an empty array.
	 */
	public static RegisteredIdentifierType[] values(boolean includeApplicableToPerson, boolean includeApplicableToOrganization) {
		List<RegisteredIdentifierType> list = new ArrayList<RegisteredIdentifierType>(values().length);
		for (RegisteredIdentifierType type : values()) {
			if ((includeApplicableToPerson && type.isApplicableToPerson()) || (includeApplicableToOrganization && type.isApplicableToOrganization())) {
				list.add(type);
			}
		}
		return list.toArray(new RegisteredIdentifierType[list.size()]);
	}
	
	/**
	 * Only EMSO has a check; every other type accepts any string here.
	 */
	public void validate(String identifier) {
		switch (this) {
			case EMSO:
				RegisteredIdentifierUtils.checkEmso(identifier);
				break;
		}
	}
	
}
