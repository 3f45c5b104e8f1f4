package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TransStatus.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="TransStatus">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="NoStatus"/>
 *     &lt;enumeration value="InProgress"/>
 *     &lt;enumeration value="WaitingForApproval"/>
 *     &lt;enumeration value="Completed"/>
 *     &lt;enumeration value="Busy"/>
 *     &lt;enumeration value="CancelPending"/>
 *     &lt;enumeration value="Problematic"/>
 *     &lt;enumeration value="Cancelled"/>
 *     &lt;enumeration value="Expired"/>
 *     &lt;enumeration value="ExpiredFailed"/>
 *     &lt;enumeration value="EmptyStatus"/>
 *     &lt;enumeration value="Created"/>
 *     &lt;enumeration value="Approved"/>
 *     &lt;enumeration value="Failed"/>
 *     &lt;enumeration value="Reversed"/>
 *     &lt;enumeration value="Confirmed"/>
 *     &lt;enumeration value="CancelFailed"/>
 *     &lt;enumeration value="ReverseFailed"/>
 *     &lt;enumeration value="WrongState"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "TransStatus")
@XmlEnum
public enum TransStatus {

    /**
     * JAXB reads and writes the annotation string, while fromValue matches against the constructor
     * argument. Both must stay identical for each constant.
     */
    @XmlEnumValue("NoStatus")
    NO_STATUS("NoStatus"),
    @XmlEnumValue("InProgress")
    IN_PROGRESS("InProgress"),
    @XmlEnumValue("WaitingForApproval")
    WAITING_FOR_APPROVAL("WaitingForApproval"),
    @XmlEnumValue("Completed")
    COMPLETED("Completed"),
    @XmlEnumValue("Busy")
    BUSY("Busy"),
    @XmlEnumValue("CancelPending")
    CANCEL_PENDING("CancelPending"),
    @XmlEnumValue("Problematic")
    PROBLEMATIC("Problematic"),
    @XmlEnumValue("Cancelled")
    CANCELLED("Cancelled"),
    @XmlEnumValue("Expired")
    EXPIRED("Expired"),
    @XmlEnumValue("ExpiredFailed")
    EXPIRED_FAILED("ExpiredFailed"),
    @XmlEnumValue("EmptyStatus")
    EMPTY_STATUS("EmptyStatus"),
    @XmlEnumValue("Created")
    CREATED("Created"),
    @XmlEnumValue("Approved")
    APPROVED("Approved"),
    @XmlEnumValue("Failed")
    FAILED("Failed"),
    @XmlEnumValue("Reversed")
    REVERSED("Reversed"),
    @XmlEnumValue("Confirmed")
    CONFIRMED("Confirmed"),
    @XmlEnumValue("CancelFailed")
    CANCEL_FAILED("CancelFailed"),
    @XmlEnumValue("ReverseFailed")
    REVERSE_FAILED("ReverseFailed"),
    @XmlEnumValue("WrongState")
    WRONG_STATE("WrongState");
    /**
     * This holds the exact text the service sends and expects, such as "WaitingForApproval" for
     * WAITING_FOR_APPROVAL.
     */
    private final String value;

    TransStatus(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * This is an exact, case-sensitive linear search. "completed" or an unknown text throws
     * IllegalArgumentException with that text as the message. A null argument also throws, with a
     * null message.
     */
    public static TransStatus fromValue(String v) {
        for (TransStatus c: TransStatus.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
