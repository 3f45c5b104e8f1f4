package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Account_Type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="Account_Type">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Income"/>
 *     &lt;enumeration value="Expense"/>
 *     &lt;enumeration value="Deposit"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "Account_Type")
@XmlEnum
public enum AccountType {


    /**
     * prihodki
     * 
     */
    @XmlEnumValue("Income")
    INCOME("Income"),

    /**
     * odhodki
     * 
     */
    @XmlEnumValue("Expense")
    EXPENSE("Expense"),

    /**
     * depoziti
     * 
     */
    @XmlEnumValue("Deposit")
    DEPOSIT("Deposit");
    /**
     * The XML spelling, kept apart from the constant name: INCOME travels as "Income".
     */
    private final String value;

    AccountType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the XML spelling. "income", an unknown word or null all throw
     * IllegalArgumentException with the given value as its message, so this never returns null.
     */
    public static AccountType fromValue(String v) {
        for (AccountType c : AccountType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
