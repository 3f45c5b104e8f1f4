/*
 * Compares an organization's main geographic address with the main address in its register record,
 * and reports a difference when they disagree. For two specific zip codes, the register address
 * first gets a fixed city name. Then an empty additional address line on either side is turned
 * into null. Two addresses count as equal when their full-address text matches after
 * StringUtils.removeSpaces, ignoring case, and their types are the same.
 */
package si.quasara.blagajna.party.register;

import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.util.StringUtils;

public class PartyAddressMatcher implements PartyMatcher<AddressMatchResult> {

    @Override
    public AddressMatchResult match(Organization organization, PartyRegisterData partyRegisterData) {
        AddressMatchResult result = new AddressMatchResult(organization,partyRegisterData);
        GeographicAddress oldAddress = organization.getMainGeographicAddress();
        GeographicAddress newAddress = partyRegisterData.getMainGeographicAddress();
        // This runs before the comparison so that the substituted city is part of the full-address
        // text; it changes the register data object in place.
        newAddress = handlePostExceptions(newAddress);
        // Both address objects are changed in place, including the organization's own, so from
        // here on an empty additional line is held as null.
        nullifyAdditionalAddressLineIfEmpty(oldAddress);
        nullifyAdditionalAddressLineIfEmpty(newAddress);
        if (!addressesEquals(oldAddress,newAddress)) {
            result.setValueDifferent(oldAddress,newAddress);
        }
        return result;
    }

    /**
     * Two missing addresses are equal. A missing stored address never equals a register address,
     * because the final test requires address1 to be non-null. Example: "MAIN ST 1" and "Main St
     * 1" of the same type are equal, because equalsIgnoreCase ignores case.
     */
    private boolean addressesEquals(GeographicAddress address1, GeographicAddress address2) {
        if (address1 == null && address2 == null) return true;
        String fullAddress1 = address1 == null ? "" : StringUtils.removeSpaces(address1.getFullAddress());
        String fullAddress2 = StringUtils.removeSpaces(address2.getFullAddress());
        return address1 != null && fullAddress1.equalsIgnoreCase(fullAddress2) && address1.getType() == address2.getType();
    }

    private void nullifyAdditionalAddressLineIfEmpty(GeographicAddress address) {
        if(address != null) {
            String additionalAddressLine = address.getAdditionalAddressLine();
            if (additionalAddressLine != null && additionalAddressLine.length() == 0) {
                address.setAdditionalAddressLine(null);
            }
        }
    }

    /**
     * For zip codes 9207 and 4283, the city on the post is overwritten with a fixed two-part name;
     * any other zip code leaves the address untouched.
     */
    private GeographicAddress handlePostExceptions(GeographicAddress address) {
        String zipCode = address.getPost().getZipCode();
        if ("9207".equalsIgnoreCase(zipCode)) {
            address.getPost().setCity("Prosenjakovci - Partosfalva");
        }
        else if ("4283".equalsIgnoreCase(zipCode)) {
            address.getPost().setCity("Rateče - Planica");
        }
        return address;
    }
}
