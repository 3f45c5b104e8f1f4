/*
 * Kinds of registered identifiers, each flagged for persons and for organizations, with a
 * localized label and format validation.
 */
package si.quasara.blagajna.party.data.common.identifier;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum RegisteredIdentifierType implements Localized {
	EMSO(false, false),
	ID_CARD(false, false),
	PASSPORT(false, false),
	DRIVERS_LICENCE(false, false),
	/**
	 * Only these two types carry true flags, so only they can be returned by the flag filter
	 * below.
	 */
	REGISTRATION_NUMBER(true, true),
	BANK_ACCOUNT(true, true);

	private boolean isApplicableToPerson;
	private boolean isApplicableToOrganization;

	private RegisteredIdentifierType(boolean isApplicableToPerson, boolean isApplicableToOrganization) {
		this.isApplicableToPerson = isApplicableToPerson;
		this.isApplicableToOrganization = isApplicableToOrganization;
	}

	public boolean isApplicableToPerson() {
		return isApplicableToPerson;
	}
	
	public boolean isApplicableToOrganization() {
		return isApplicableToOrganization;
	}
	
	public String toLocalizedString() {
		return I18n.i18n("RegisteredIdentifierType." + this.name());
	}
	
	/**
	 * A type is kept when it matches any requested side: values(true, false) gives
	 * REGISTRATION_NUMBER and BANK_ACCOUNT, and values(false, false) gives an empty array.
	 * Declaration order is preserved.
	 */
	public static RegisteredIdentifierType[] values(boolean validForPerson, boolean validForOrganization) {
		List<RegisteredIdentifierType> list = new ArrayList<RegisteredIdentifierType>(values().length);
		for (RegisteredIdentifierType type : RegisteredIdentifierType.values()) {
			if (validForPerson && type.isApplicableToPerson() || validForOrganization && type.isApplicableToOrganization()) {
				list.add(type);
			}
		}
		return list.toArray(new RegisteredIdentifierType[list.size()]);
	}

	public void validate(String identifier) {
		// Only EMSO receives a format check; identifiers of every other type return without being
		// examined.
		switch(this) {
		case EMSO: RegisteredIdentifierUtils.checkEmso(identifier);
		}
	}
	
}
