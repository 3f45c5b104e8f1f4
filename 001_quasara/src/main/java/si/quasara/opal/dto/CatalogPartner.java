/*
 * One partner entry read from the Opal partner catalog. getPartnerCatalog fills an array of these
 * through the setters, ignoring properties the class lacks and leaving absent ones null.
 */
package si.quasara.opal.dto;

/**
 * A partner from the Opal catalog.
 */
public class CatalogPartner {

    /**
     * Opal's code of the partner. DocumentPartner refers to a partner by this same code.
     */
    private String code;
    private String internalName;
    /**
     * First of three name lines, kept as sent; any of the three may be null.
     */
    private String baName;
    private String baName2;
    private String baName3;
    private String baAddress;
    private String baCity;
    private String baCountry;
    /**
     * VAT number and VATStatus use the same types as in Partner, so catalog values can be copied
     * into a partner being sent.
     */
    private String vatNumber;
    private VATStatus vatStatus;

    /**
     * Jackson needs a no-argument constructor to create entries while reading.
     */
    public CatalogPartner() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getBaName() {
        return baName;
    }

    public void setBaName(String baName) {
        this.baName = baName;
    }

    public String getBaName2() {
        return baName2;
    }

    public void setBaName2(String baName2) {
        this.baName2 = baName2;
    }

    public String getBaName3() {
        return baName3;
    }

    public void setBaName3(String baName3) {
        this.baName3 = baName3;
    }

    public String getBaAddress() {
        return baAddress;
    }

    public void setBaAddress(String baAddress) {
        this.baAddress = baAddress;
    }

    public String getBaCity() {
        return baCity;
    }

    public void setBaCity(String baCity) {
        this.baCity = baCity;
    }

    public String getBaCountry() {
        return baCountry;
    }

    public void setBaCountry(String baCountry) {
        this.baCountry = baCountry;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public VATStatus getVatStatus() {
        return vatStatus;
    }

    public void setVatStatus(VATStatus vatStatus) {
        this.vatStatus = vatStatus;
    }
}
