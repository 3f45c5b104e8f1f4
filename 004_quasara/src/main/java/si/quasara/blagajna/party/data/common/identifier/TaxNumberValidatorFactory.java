/*
 * Picks a tax number validator by country and makes a new instance on each call. Slovenia and
 * Croatia get their own rules; any other country, or null, gets the general validator.
 */
package si.quasara.blagajna.party.data.common.identifier;

import si.quasara.blagajna.party.data.common.address.Country;

public class TaxNumberValidatorFactory {
	
	public static TaxNumberValidator getValidator(Country country) {
		if (country == null) {
			return new GeneralTaxNumberValidator();
		}
		if (country.equals(Country.SLOVENIA)) {
			return new SlovenianTaxNumberValidator();
		} else if (country.equals(Country.CROATIA)) {
			return new CroatianTaxNumberValidator();
		} else {
			return new GeneralTaxNumberValidator();
		}
	}
}
