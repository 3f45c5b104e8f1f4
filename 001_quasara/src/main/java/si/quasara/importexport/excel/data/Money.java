package si.quasara.importexport.excel.data;

import java.math.BigDecimal;

/**
 * An amount of money in a sheet, without currency.
 */
public class Money {

    private final BigDecimal amount;

    public Money(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal toBigDecimal() {
        return amount;
    }

    @Override
    public String toString() {
        return amount.toPlainString();
    }
}
