/*
 * Converts between a GeographicAddress and the flat address fields street, house number,
 * additional house number, community, city and zip code. The first constructor reads these fields
 * from the address: the house number comes from the additional address line, the additional house
 * number from the state, and the community from the description. getGeographicAddress builds a new
 * MAIN address in Slovenia from the fields and puts the house number back into the additional
 * address line.
 */
package si.quasara.fiscalisation.slo;

import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.common.util.StringUtils;

public class GeographicAddressWrapper {
    private String street;
    private String houseNumber;
    private String additionalHouseNumber;
    private String community;
    private String city;
    private String zipCode;

    public GeographicAddressWrapper(GeographicAddress geographicAddress) {
        this.street = geographicAddress.getAddressLine();
        this.houseNumber = geographicAddress.getAdditionalAddressLine();
        this.additionalHouseNumber = geographicAddress.getState();
        this.community = geographicAddress.getDescription();
        // The address must have a post object, or reading city and zip code throws a
        // NullPointerException.
        this.city = geographicAddress.getPost().getCity();
        this.zipCode = geographicAddress.getPost().getZipCode();
    }

    public GeographicAddressWrapper(String street, String houseNumber, String additionalHouseNumber, String community, String city, String zipCode) {
        this.street = street;
        this.houseNumber = houseNumber;
        this.additionalHouseNumber = additionalHouseNumber;
        this.community = community;
        this.city = city;
        this.zipCode = zipCode;
    }

    public GeographicAddress getGeographicAddress() {
        GeographicAddress geographicAddress = new GeographicAddress(GeographicAddressType.MAIN, this.street, this.zipCode, this.city, Country.SLOVENIA, this.additionalHouseNumber, this.community);
        geographicAddress.setAdditionalAddressLine(houseNumber);
        return geographicAddress;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getAdditionalHouseNumber() {
        // An empty additional house number is reported as null, the same as a missing one.
        return hasAdditionalHouseNumber() ? additionalHouseNumber : null;
    }

    public String getCommunity() {
        return community;
    }

    public String getCity() {
        return city;
    }

    public String getZipCode() {
        return zipCode;
    }

    private boolean hasAdditionalHouseNumber() {
        return additionalHouseNumber != null && !additionalHouseNumber.isEmpty();
    }

    public String getFullAddress() {
        // The additional house number is joined to the house number with no space. For example,
        // street "Slovenska", house number "5", additional "a", zip "1000" and city "Ljubljana"
        // give "Slovenska 5a, 1000 Ljubljana".
        return street + " " + houseNumber + StringUtils.emptyIfNull(additionalHouseNumber) + ", " + zipCode + " " + city;
    }
}
