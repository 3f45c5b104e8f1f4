package si.quasara.bankart.protocol;

/**
 * Kind of card transaction, with the name printed on the slip.
 */
public enum TransactionType {
    SALE(1, "NAKUP"),
    VOID_TRANSACTION(2, "STORNO");

    private final int value;
    private final String publicName;

    TransactionType(int value, String publicName) {
        this.value = value;
        this.publicName = publicName;
    }

    public Integer getValue() {
        return value;
    }

    public String getPublicName() {
        return publicName;
    }

    /**
     * Null for a value that is no transaction type, such as the zero of a terminal id answer.
     */
    public static TransactionType forValue(Integer value) {
        for (TransactionType type : values()) {
            if (value != null && type.value == value) {
                return type;
            }
        }
        return null;
    }
}
