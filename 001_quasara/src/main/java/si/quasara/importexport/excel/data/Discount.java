package si.quasara.importexport.excel.data;

import java.math.BigDecimal;

/**
 * A discount given as a percentage of the price.
 */
public class Discount {

    private final Percentage percentage;

    public Discount(BigDecimal percentage) {
        this.percentage = new Percentage(percentage);
    }

    public Percentage getPercentage() {
        return percentage;
    }

    @Override
    public String toString() {
        return percentage.toString();
    }
}
