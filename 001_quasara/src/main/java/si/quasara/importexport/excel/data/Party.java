/*
 * Carries one organization's data as mutable fields set one by one through setters. The fields
 * cover identity, tax registration, contact details, trading role and credit limits. Nothing here
 * checks or links the fields: a party can be both customer and supplier, or neither, and a tax
 * number may be set on a party that is not marked as a taxable person.
 */
package si.quasara.importexport.excel.data;

/**
 * An organization in a sheet of parties.
 */
public class Party {

    private String name;
    private String code;
    private String description;
    /**
     * Primitive flags such as this one start false on a new party, while the object fields start
     * null.
     */
    private boolean taxablePerson;
    private String taxNumber;
    private String vatId;
    private String bankAccountNumber;
    /**
     * May be null, or an address whose fields are all null, such as GeographicAddress.EMPTY.
     */
    private GeographicAddress geographicAddress;
    private String phoneNumber;
    private String phoneNumber2;
    private String faxNumber;
    private String email;
    private String email2;
    private String webPage;
    /**
     * Set independently of supplier, so both flags can be true for one party.
     */
    private boolean customer;
    private boolean supplier;
    /**
     * A boxed Integer, so null means no term was given, which is not the same as 0 days.
     */
    private Integer paymentDueDays;
    /**
     * A percentage of the price, kept through Discount's Percentage as a number of percents: 10
     * for 10 %.
     */
    private Discount maxDiscount;
    /**
     * An amount without currency; Money prints it in plain notation, so 1E+3 shows as 1000.
     */
    private Money maxAllowedDebt;
    private String branch;
    private String currentPosSoftware;
    /**
     * The representative's name and position are two separate strings, with no link to any user
     * record in this class.
     */
    private String representativePersonName;
    private String representativePersonPosition;

    /**
     * Leaves every field unset; the caller fills the party through the setters.
     */
    public Party() {
    }

    /**
     * Sets only the name; all other fields keep their defaults until they are set.
     */
    public Party(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isTaxablePerson() {
        return taxablePerson;
    }

    public void setTaxablePerson(boolean taxablePerson) {
        this.taxablePerson = taxablePerson;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public String getVatId() {
        return vatId;
    }

    public void setVatId(String vatId) {
        this.vatId = vatId;
    }

    public String getBankAccountNumber() {
        return bankAccountNumber;
    }

    public void setBankAccountNumber(String bankAccountNumber) {
        this.bankAccountNumber = bankAccountNumber;
    }

    public GeographicAddress getGeographicAddress() {
        return geographicAddress;
    }

    /**
     * Stores the given object itself, so later changes to that address show through this party.
     */
    public void setGeographicAddress(GeographicAddress geographicAddress) {
        this.geographicAddress = geographicAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber2() {
        return phoneNumber2;
    }

    public void setPhoneNumber2(String phoneNumber2) {
        this.phoneNumber2 = phoneNumber2;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getWebPage() {
        return webPage;
    }

    public void setWebPage(String webPage) {
        this.webPage = webPage;
    }

    public boolean isCustomer() {
        return customer;
    }

    public void setCustomer(boolean customer) {
        this.customer = customer;
    }

    public boolean isSupplier() {
        return supplier;
    }

    public void setSupplier(boolean supplier) {
        this.supplier = supplier;
    }

    public Integer getPaymentDueDays() {
        return paymentDueDays;
    }

    public void setPaymentDueDays(Integer paymentDueDays) {
        this.paymentDueDays = paymentDueDays;
    }

    public Discount getMaxDiscount() {
        return maxDiscount;
    }

    /**
     * Stored as given; null means no maximum discount was set.
     */
    public void setMaxDiscount(Discount maxDiscount) {
        this.maxDiscount = maxDiscount;
    }

    public Money getMaxAllowedDebt() {
        return maxAllowedDebt;
    }

    public void setMaxAllowedDebt(Money maxAllowedDebt) {
        this.maxAllowedDebt = maxAllowedDebt;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getCurrentPosSoftware() {
        return currentPosSoftware;
    }

    public void setCurrentPosSoftware(String currentPosSoftware) {
        this.currentPosSoftware = currentPosSoftware;
    }

    public String getRepresentativePersonName() {
        return representativePersonName;
    }

    public void setRepresentativePersonName(String representativePersonName) {
        this.representativePersonName = representativePersonName;
    }

    public String getRepresentativePersonPosition() {
        return representativePersonPosition;
    }

    public void setRepresentativePersonPosition(String representativePersonPosition) {
        this.representativePersonPosition = representativePersonPosition;
    }
}
