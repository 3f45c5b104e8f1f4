/*
 * Persists a phone number as a kind plus a number string; the setters reject null and both columns
 * are non-null. The number is also exposed as the generic value, and the database computes a
 * digits-only search value from it.
 */
package si.quasara.blagajna.party.data.common.address;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.Formula;

/**
 * A simplified class for phone number (only phone numbers) - see {@link Address} for explanation.
 *
 * @see PhoneNumberType
 */
@Entity
public class PhoneNumber extends Address {
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private PhoneNumberType type;
    @Column(nullable = false)
    private String number;
    /**
     * Computed by the database on read: the first replace cuts everything from the first character
     * outside the listed class onward, and the second drops all non-digits, so "041 123 456 home"
     * becomes "041123456".
     */
    @Formula ("regexp_replace(regexp_replace(number, '[^[:digit:] -/].*$', ''), '[^[:digit:]]', '', 'g')")
    private String searchSafeValue;


    public PhoneNumber() {
    }

    /**
     * Simplified constructor that suppose number is PHONE type.
     */
    public PhoneNumber(String number) {
        this(PhoneNumberType.PHONE, number);
    }

    public PhoneNumber(PhoneNumberType type, String number) {
        setType(type);
        setNumber(number);
    }

    public PhoneNumberType getType() {
        return type;
    }

    public void setType(PhoneNumberType type) {
        if (type == null) {
            throw new NullPointerException("type should not be null!");
        }
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public String getValue() {
        return getNumber();
    }

    public void setValue(String number) {
        setNumber(number);
    }

    public void setNumber(String number) {
        if (number == null) {
            throw new NullPointerException("Number should not be null!");
        }
        this.number = number;
    }

    @Override
    public String toString() {
        return super.toString() + " number=" + getNumber();
    }

    public String toLocalizedString() {
        // The null check covers an instance made by the no-arg constructor, whose type is still
        // unset.
        return getNumber() + (getType() == null ? "" : " (" + getType().toLocalizedString() + ")");
    }
}
