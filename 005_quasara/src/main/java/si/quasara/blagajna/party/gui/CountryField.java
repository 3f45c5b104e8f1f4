/*
 * Lookup field for picking a country. Its model returns countries sorted by their natural ordering
 * whose code or localized name matches the typed text, or all countries when the text is empty.
 */
package si.quasara.blagajna.party.gui;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import si.quasara.blagajna.order.gui.selectors.JLookupField;
import si.quasara.blagajna.order.gui.selectors.LookupFieldModel;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.common.util.StringUtils;

public class CountryField extends JLookupField {


	public CountryField() {
		setLookupFieldModel(new MyLookupFieldModel());
		setActionCommand("CountrySelected");
	}

	public Country getCountry() {
		return (Country) getSelectedItem();
	}

	private static class MyLookupFieldModel implements LookupFieldModel {

		private Set<Country> countries;

		/**
		 * Input must be non-null because its length is read first.
		 */
		public Collection findOptions(String input) {
			if (input.length() == 0) {
				// The full sorted set is built only on the first empty query and reused
				// afterwards; a non-empty query builds a new set each call.
				if (countries == null)
					countries = new TreeSet<Country>(Country.getCountriesList());
				return countries;
			} else {
				Set<Country> foundCountries = new TreeSet<Country>();
				for (Country country : Country.getCountriesList())
					if (matches(country, input))
						foundCountries.add(country);
				return foundCountries;
			}
		}

		private boolean matches(Country country, String input) {
			// Only the input is lowercased here; the code and name are passed as they are.
			input = input.toLowerCase();
			return StringUtils.matches(input, country.getCode()) || StringUtils.matches(input, country.toLocalizedString());
		}

		public void refresh() {
		}
	}

}
