/*
 * Maps the status strings of the service schema onto Java constants so JAXB can read and write
 * them in the response classes, such as ApproveSaleResponse and GetPosStatusResponse. Each
 * constant carries its exact wire string twice: in @XmlEnumValue, which JAXB uses, and in the
 * stored field, which value() and fromValue use. value() turns a constant into its string, and
 * fromValue turns a string back into a constant or throws IllegalArgumentException.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FunctionResult.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="FunctionResult">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="NoError"/>
 *     &lt;enumeration value="ERR_Exception"/>
 *     &lt;enumeration value="ERR_Missing_UserName"/>
 *     &lt;enumeration value="ERR_Missing_Password"/>
 *     &lt;enumeration value="ERR_InvalidSecurityData"/>
 *     &lt;enumeration value="ERR_MissingPosID"/>
 *     &lt;enumeration value="ERR_MissingPosReferenceID"/>
 *     &lt;enumeration value="ERR_MissingPosAmount"/>
 *     &lt;enumeration value="ERR_InvalidPosAmount"/>
 *     &lt;enumeration value="ERR_ProviderException"/>
 *     &lt;enumeration value="ERR_InternalExceptionError"/>
 *     &lt;enumeration value="ERR_AuthenticationError"/>
 *     &lt;enumeration value="ERR_DatabaseError"/>
 *     &lt;enumeration value="ERR_InsufficientPrivilegiesError"/>
 *     &lt;enumeration value="ERR_MissingParameterError"/>
 *     &lt;enumeration value="ERR_InvalidParameterError"/>
 *     &lt;enumeration value="ERR_InvalidRequestError"/>
 *     &lt;enumeration value="ERR_NotFoundError"/>
 *     &lt;enumeration value="ERR_WrongState"/>
 *     &lt;enumeration value="ERR_UnexpectedResult"/>
 *     &lt;enumeration value="ERR_DisabledPOS"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "FunctionResult")
@XmlEnum
public enum FunctionResult {

    /**
     * The annotation string and the constructor argument must stay identical; if they drift apart,
     * JAXB and fromValue would map the same text to different results.
     */
    @XmlEnumValue("NoError")
    NO_ERROR("NoError"),
    @XmlEnumValue("ERR_Exception")
    ERR_EXCEPTION("ERR_Exception"),
    @XmlEnumValue("ERR_Missing_UserName")
    ERR_MISSING_USER_NAME("ERR_Missing_UserName"),
    @XmlEnumValue("ERR_Missing_Password")
    ERR_MISSING_PASSWORD("ERR_Missing_Password"),
    @XmlEnumValue("ERR_InvalidSecurityData")
    ERR_INVALID_SECURITY_DATA("ERR_InvalidSecurityData"),
    @XmlEnumValue("ERR_MissingPosID")
    ERR_MISSING_POS_ID("ERR_MissingPosID"),
    @XmlEnumValue("ERR_MissingPosReferenceID")
    ERR_MISSING_POS_REFERENCE_ID("ERR_MissingPosReferenceID"),
    @XmlEnumValue("ERR_MissingPosAmount")
    ERR_MISSING_POS_AMOUNT("ERR_MissingPosAmount"),
    @XmlEnumValue("ERR_InvalidPosAmount")
    ERR_INVALID_POS_AMOUNT("ERR_InvalidPosAmount"),
    @XmlEnumValue("ERR_ProviderException")
    ERR_PROVIDER_EXCEPTION("ERR_ProviderException"),
    @XmlEnumValue("ERR_InternalExceptionError")
    ERR_INTERNAL_EXCEPTION_ERROR("ERR_InternalExceptionError"),
    @XmlEnumValue("ERR_AuthenticationError")
    ERR_AUTHENTICATION_ERROR("ERR_AuthenticationError"),
    @XmlEnumValue("ERR_DatabaseError")
    ERR_DATABASE_ERROR("ERR_DatabaseError"),
    @XmlEnumValue("ERR_InsufficientPrivilegiesError")
    ERR_INSUFFICIENT_PRIVILEGIES_ERROR("ERR_InsufficientPrivilegiesError"),
    @XmlEnumValue("ERR_MissingParameterError")
    ERR_MISSING_PARAMETER_ERROR("ERR_MissingParameterError"),
    @XmlEnumValue("ERR_InvalidParameterError")
    ERR_INVALID_PARAMETER_ERROR("ERR_InvalidParameterError"),
    @XmlEnumValue("ERR_InvalidRequestError")
    ERR_INVALID_REQUEST_ERROR("ERR_InvalidRequestError"),
    @XmlEnumValue("ERR_NotFoundError")
    ERR_NOT_FOUND_ERROR("ERR_NotFoundError"),
    @XmlEnumValue("ERR_WrongState")
    ERR_WRONG_STATE("ERR_WrongState"),
    @XmlEnumValue("ERR_UnexpectedResult")
    ERR_UNEXPECTED_RESULT("ERR_UnexpectedResult"),
    @XmlEnumValue("ERR_DisabledPOS")
    ERR_DISABLED_POS("ERR_DisabledPOS");
    /**
     * Holds the exact schema string, case included, set once per constant by the constructor.
     */
    private final String value;

    FunctionResult(String v) {
        value = v;
    }

    /**
     * Returns the wire string, so fromValue(c.value()) gives back c for every constant.
     */
    public String value() {
        return value;
    }

    /**
     * Scans values() in declaration order and returns the first exact, case-sensitive match; for
     * example "ERR_WrongState" gives ERR_WRONG_STATE, while "err_wrongstate" matches nothing.
     */
    public static FunctionResult fromValue(String v) {
        for (FunctionResult c: FunctionResult.values()) {
            // The comparison is called on the stored string, so a null argument fails every check
            // and reaches the throw instead of failing here.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // The exception message is the rejected input itself, for example "NoErr", or null when v
        // was null.
        throw new IllegalArgumentException(v);
    }

}
