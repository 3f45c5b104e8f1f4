/*
 * An amount with its unit of measure, used as the ordered quantity of a PlaceOrderRequestLine.
 * BigDecimal keeps fractional amounts exact.
 */
package si.quasara.advantik.proxy.data;

import java.math.BigDecimal;

public class Quantity {

    private BigDecimal amount;
    private String metric;

    public Quantity() {
    }

    public Quantity(BigDecimal amount, String metric) {
        this.amount = amount;
        this.metric = metric;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getMetric() {
        return metric;
    }
}
