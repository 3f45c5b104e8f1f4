/*
 * Gender of a person, localized by looking up the key "Gender." plus the constant name, so MALE
 * reads the text stored under "Gender.MALE".
 */
package si.quasara.blagajna.party.data.person;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum Gender implements Localized {

    MALE, 
    FEMALE,
    NOTKNOWN,
    NOTSPECIFIED;
		
	@Override
	public String toLocalizedString() {
		return I18n.i18n("Gender." + name());
	}
	
}
