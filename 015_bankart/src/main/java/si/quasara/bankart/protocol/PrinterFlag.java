package si.quasara.bankart.protocol;

/**
 * Who prints the card slip: the terminal itself or the cash register (ECR).
 */
public enum PrinterFlag {
    PRINTED_BY_POS_TERMINAL(0),
    PRINTED_BY_ECR(1);

    private final int value;

    PrinterFlag(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
