package si.quasara.importexport.excel.data;

import java.math.BigDecimal;

/**
 * A percentage, kept as the number of percents: 22 for 22 %.
 */
public class Percentage implements Comparable<Percentage> {

    private final BigDecimal value;

    public Percentage(BigDecimal value) {
        this.value = value;
    }

    /**
     * Parses a number written with a decimal point or comma, with or without a trailing "%".
     */
    public Percentage(String value) {
        this(new BigDecimal(value.replace("%", "").replace(',', '.').trim()));
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public int compareTo(Percentage o) {
        return value.compareTo(o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Percentage && value.compareTo(((Percentage) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return value.stripTrailingZeros().hashCode();
    }

    @Override
    public String toString() {
        return value.stripTrailingZeros().toPlainString() + " %";
    }
}
