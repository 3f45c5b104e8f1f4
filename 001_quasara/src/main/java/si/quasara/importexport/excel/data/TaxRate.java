/*
 * Wraps a Percentage as a VAT rate and compares rates by their numeric value.
 */
package si.quasara.importexport.excel.data;

/**
 * A VAT rate, given by its percentage.
 */
public class TaxRate {

    private final Percentage percentage;

    public TaxRate(Percentage percentage) {
        this.percentage = percentage;
    }

    public Percentage getPercentage() {
        return percentage;
    }

    /**
     * Delegates to Percentage, which compares numerically, so rates of 22 and 22.00 are equal and
     * share a hash code.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof TaxRate && percentage.equals(((TaxRate) o).percentage);
    }

    @Override
    public int hashCode() {
        return percentage.hashCode();
    }

    @Override
    public String toString() {
        return percentage.toString();
    }
}
