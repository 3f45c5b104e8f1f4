/*
 * Maps Country values to and from their codes for the shared LOV user type, converting both ways
 * through the Country code lookup.
 */
package si.quasara.blagajna.party.data.common.address;

public class CountryUserType extends HardcodedLOVUserType {

    public CountryUserType() {
        super(Country.class);
    }

    @Override
    protected Object getByCode(String code) {
        return Country.getCountryByCode(code);
    }

    @Override
    protected String getCode(Object country) {
        return ((Country)country).getCode();
    }

}
