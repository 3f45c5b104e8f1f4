/*
 * Pairs an amount with its unit of measure and is written to JSON from its two private fields; the
 * constructor stores both as given, and neither can change afterwards.
 */
package si.quasara.managerreport.data;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * An amount in a metric (unit of measure).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Quantity {

    private final BigDecimal amount;
    private final String metric;

    public Quantity(BigDecimal amount, String metric) {
        this.amount = amount;
        this.metric = metric;
    }
}
