/*
 * Sorts a country into domestic, EU or other by comparing it with the country of the default
 * party's default address.
 */
package si.quasara.blagajna.common.util.export;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;

public enum MarketRegion {
    DOMESTIC,
    EU,
    OTHER;

    public static MarketRegion fromCountry(Country country) {
        // A null country counts as domestic. The home country is tested before the EU check, so it
        // is DOMESTIC even when it is an EU member.
        if (country == null || country.equals(Party.defaultParty().getDefaultAddress().getCountry())) {
            return DOMESTIC;
        } else if (country.isEu()) {
            return EU;
        } else {
            return OTHER;
        }
    }
}
