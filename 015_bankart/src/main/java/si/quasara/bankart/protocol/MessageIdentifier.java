/*
 * Maps the numeric code at the head of a message to its kind. forValue parses the raw identifier
 * bytes with Field.IDENTIFIER and matches the result against each constant's code.
 */
package si.quasara.bankart.protocol;

/**
 * The two-digit code that opens every message's data. Answers from the terminal have codes from
 * 50 up.
 */
public enum MessageIdentifier {
    TRANSACTION(1),
    CANCEL_CURRENT_TRANSACTION(2),
    GET_TERMINAL_ID(3),
    TRANSACTION_ANSWER(51),
    CANCEL_CURRENT_TRANSACTION_ANSWER(52),
    HOLD(90),
    ERROR(99);

    private final int value;

    MessageIdentifier(int value) {
        this.value = value;
    }

    /**
     * The code is returned boxed, the form Field.IDENTIFIER.getBytes is given when writing the
     * identifier.
     */
    public Integer getValue() {
        return value;
    }

    /**
     * Both an empty field (parsed as null) and a code with no constant end in
     * IllegalArgumentException. The exception shows the raw text.
     */
    public static MessageIdentifier forValue(byte[] bytes) {
        Integer value = Field.IDENTIFIER.getValue(bytes);
        for (MessageIdentifier identifier : values()) {
            if (value != null && identifier.value == value) {
                return identifier;
            }
        }
        throw new IllegalArgumentException("Unknown message identifier " + new String(bytes, Message.CHARSET));
    }
}
