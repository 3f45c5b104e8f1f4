package si.quasara.bankart.protocol;

/**
 * The outcome of a transaction in the terminal's answer.
 */
public enum TransactionFlag {
    TRANSACTION_ACCEPTED_WITH_AUTHORIZATION(0),
    TRANSACTION_ACCEPTED_WITHOUT_AUTHORIZATION(1),
    TRANSACTION_REJECTED(2);

    private final int value;

    TransactionFlag(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * Null for an empty or unknown value.
     */
    public static TransactionFlag forValue(Integer value) {
        for (TransactionFlag flag : values()) {
            if (value != null && flag.value == value) {
                return flag;
            }
        }
        return null;
    }
}
