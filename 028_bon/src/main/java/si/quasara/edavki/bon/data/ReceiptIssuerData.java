/*
 * Identity and address of the receipt issuer. It is immutable after construction because there are
 * no setters.
 */
package si.quasara.edavki.bon.data;

import javax.validation.constraints.NotNull;

/**
 * Receipt issuer data
 *
 */
public class ReceiptIssuerData {

    /**
     * Bill issuer tax number.
     */
    private long taxNumber;

    /**
     * Bill issuer name.
     */
    private String name;

    /**
     * Bill issuer address.
     */
    private String addressLine;

    /**
     * Bill issuer city
     */
    private String city;

    /**
     * Bill issuer zip code
     */
    private int zipCode;

    public ReceiptIssuerData(long taxNumber, @NotNull String name, @NotNull String addressLine, @NotNull String city, int zipCode) {
        this.taxNumber = taxNumber;
        this.name = name;
        this.addressLine = addressLine;
        this.city = city;
        this.zipCode = zipCode;
    }

    public long getTaxNumber() {
        return taxNumber;
    }

    public String getName() {
        return name;
    }

    public String getAddressLine() {
        return addressLine;
    }

    public String getCity() {
        return city;
    }

    public int getZipCode() {
        return zipCode;
    }
}
