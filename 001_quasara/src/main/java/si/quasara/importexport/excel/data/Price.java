package si.quasara.importexport.excel.data;

/**
 * A gross selling price with its VAT rate and an optional discount.
 */
public class Price {

    private final Money baseGross;
    private final TaxRate taxRate;
    private Discount discount;

    public Price(Money baseGross, TaxRate taxRate) {
        this.baseGross = baseGross;
        this.taxRate = taxRate;
    }

    public Money getBaseGross() {
        return baseGross;
    }

    public TaxRate getTaxRate() {
        return taxRate;
    }

    public Discount getDiscount() {
        return discount;
    }

    public void setDiscount(Discount discount) {
        this.discount = discount;
    }
}
