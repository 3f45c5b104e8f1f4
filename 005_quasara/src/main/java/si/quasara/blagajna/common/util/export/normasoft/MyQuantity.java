/*
 * An amount with its metric code, which Jackson writes as two fields.
 */
package si.quasara.blagajna.common.util.export.normasoft;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
class MyQuantity {

    private BigDecimal amount;
    private String metric;

    MyQuantity(BigDecimal amount, String metric) {
        this.amount = amount;
        this.metric = metric;
    }

    /**
     * Returns a new instance, keeping this metric, and leaves this one unchanged; the same-metric
     * check is an assert, so it is skipped unless assertions are enabled.
     */
    MyQuantity add(MyQuantity augend) {
        assert this.metric.equals(augend.metric);
        return new MyQuantity(this.amount.add(augend.amount), this.metric);
    }
}
