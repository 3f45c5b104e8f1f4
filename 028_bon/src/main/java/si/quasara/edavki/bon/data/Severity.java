package si.quasara.edavki.bon.data;

/**
 * Description of severity of eventual error on {@link Document} or {@link VoidDocument}.
 *
 */
public enum Severity {
    CRITICAL(0),
    NON_CRITICAL(1),
    PREFILLED_MISMATCH(2);

    /**
     * Integer code of this severity in service JSON.
     */
    private int jsonValue;

    Severity(int jsonValue) {
        this.jsonValue = jsonValue;
    }

    /**
     * Linear search over all values. An unknown code, e.g. 3, throws IllegalArgumentException
     * rather than returning null.
     */
    public static Severity fromJsonValue(int jsonValue) {
        for (Severity severity : Severity.values()) {
            if (severity.jsonValue == jsonValue) {
                return severity;
            }
        }
        throw new IllegalArgumentException("No Severity value for json value " + jsonValue);
    }
}
