/*
 * A persistent electronic address made of a type and a non-null address string; the type checks
 * the string before it is stored.
 */
package si.quasara.blagajna.party.data.common.address;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.apache.log4j.Logger;

@Entity
@Table(name = "electronic_addresses")
public class ElectronicAddress extends Address {

    public static final Logger LOG = Logger.getLogger(ElectronicAddress.class);

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private ElectronicAddressType type;
    @Column(nullable = false)
    private String address;

    public ElectronicAddress() {}

    /**
     * The type must be set first because setAddress calls getType().validate; in the reverse order
     * the null type would throw.
     */
    public ElectronicAddress(ElectronicAddressType type, String address) {
        setType(type);
        setAddress(address);
    }

    public ElectronicAddressType getType() {
        return type;
    }

    public void setType(ElectronicAddressType type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    /**
     * getValue and setValue are aliases for the address, so setValue goes through the same null
     * check and type validation.
     */
    public String getValue() {
        return getAddress();
    }

    public void setValue(String value) {
        setAddress(value);
    }

    /**
     * Null is rejected with NullPointerException, and the type validates before the field changes,
     * so a rejected value leaves the old address in place.
     */
    public void setAddress(String address) {
        if (address == null) {
            throw new NullPointerException("address should not be null!");
        }
        getType().validate(address);
        this.address = address;
    }

    @Override
    public String toString() {
        return super.toString() + " address=" + getAddress();
    }

}
