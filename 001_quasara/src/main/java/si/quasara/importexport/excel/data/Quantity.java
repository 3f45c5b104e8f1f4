package si.quasara.importexport.excel.data;

import java.math.BigDecimal;

/**
 * A quantity in a sheet, in the unit of its product.
 */
public class Quantity {

    private final BigDecimal amount;

    public Quantity(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal toBigDecimal() {
        return amount;
    }

    @Override
    public String toString() {
        return amount.stripTrailingZeros().toPlainString();
    }
}
