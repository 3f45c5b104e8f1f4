/*
 * Sorts a country into the domestic, EU or other market region, using the default party's address
 * as the home country.
 */
package si.quasara.blagajna.common.util.export;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;

public enum MarketRegion {
  DOMESTIC,
  EU,
  OTHER;

  public static MarketRegion fromCountry(Country country) {
    // A country is treated as DOMESTIC when it is null, when the default party has no address or
    // address country, or when it equals that home country.
    if (country == null || Party.defaultParty().getDefaultAddress() == null ||
        Party.defaultParty().getDefaultAddress().getCountry() == null ||
        country.equals(Party.defaultParty().getDefaultAddress().getCountry())) {
      return MarketRegion.DOMESTIC;
    } else if (country.isEu()) {
      return MarketRegion.EU;
    } else {
      return MarketRegion.OTHER;
    }
  }

}
