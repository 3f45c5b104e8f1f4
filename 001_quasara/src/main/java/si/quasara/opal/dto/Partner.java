/*
 * A partner record sent to Opal inside a PartnerRequest; Jackson writes each field from its
 * getter. code is Opal's own code, while senderId is the program's id. A PartnerResponseResult
 * carries a senderId, which links the result back to this record. Fields left unset are written as
 * JSON null, because the mapper keeps Jackson's default inclusion.
 */
package si.quasara.opal.dto;

/**
 * A partner sent to Opal. The sender id is the program's own id of the party.
 */
public class Partner {

    private String senderId;
    /**
     * Opal's code for the partner, separate from senderId. It may be null when the partner doesn't
     * exist in Opal yet.
     */
    private String code;
    private String internalName;
    /**
     * Same VATStatus type as in CatalogPartner.
     */
    private VATStatus vatStatus;
    private String vatNumber;
    private String registrationNumber;
    private String baAddress;
    private String baPostalCode;
    private String baCity;
    /**
     * baCountry and countryCode are two separate properties, and setting one does not fill the
     * other.
     */
    private String baCountry;
    private String countryCode;
    private String baTelephone;
    private String baFax;
    private String eMail;

    public Partner() {
    }

    /**
     * Sets only the sender id; every other field stays null until it is set.
     */
    public Partner(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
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

    public VATStatus getVatStatus() {
        return vatStatus;
    }

    public void setVatStatus(VATStatus vatStatus) {
        this.vatStatus = vatStatus;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public String getBaAddress() {
        return baAddress;
    }

    public void setBaAddress(String baAddress) {
        this.baAddress = baAddress;
    }

    public String getBaPostalCode() {
        return baPostalCode;
    }

    public void setBaPostalCode(String baPostalCode) {
        this.baPostalCode = baPostalCode;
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

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getBaTelephone() {
        return baTelephone;
    }

    public void setBaTelephone(String baTelephone) {
        this.baTelephone = baTelephone;
    }

    public String getBaFax() {
        return baFax;
    }

    public void setBaFax(String baFax) {
        this.baFax = baFax;
    }

    /**
     * The accessors are named geteMail and seteMail, so Jackson's property name is "eMail".
     * Renaming them to getEMail would change the property name to "email".
     */
    public String geteMail() {
        return eMail;
    }

    public void seteMail(String eMail) {
        this.eMail = eMail;
    }
}
