/*
 * Holds the six parts of an address. It is built either all at once through the full constructor,
 * or field by field through the no-argument constructor and the setters. Every field may be null,
 * and setting one does not touch the others.
 */
package si.quasara.importexport.excel.data;

/**
 * An address in a sheet. A row whose address cells are all empty reads as EMPTY.
 */
public class GeographicAddress {

    /**
     * All six fields are null in this instance, and it is one object shared by every caller.
     */
    public static final GeographicAddress EMPTY = new GeographicAddress();

    private String addressLine1;
    private String addressLine2;
    private String zipCode;
    private String city;
    private String municipality;
    /**
     * Country instances come only from Country.getCountryByCode, which keeps one per upper-case
     * code, so two addresses in the same country hold the same object.
     */
    private Country country;

    public GeographicAddress() {
    }

    public GeographicAddress(String addressLine1, String addressLine2, String zipCode, String city, String municipality,
            Country country) {
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;
        this.zipCode = zipCode;
        this.city = city;
        this.municipality = municipality;
        this.country = country;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getMunicipality() {
        return municipality;
    }

    public void setMunicipality(String municipality) {
        this.municipality = municipality;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }
}
