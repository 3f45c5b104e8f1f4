/*
 * One product's stock level, serialized to JSON from its private fields, with metric naming the
 * unit of measure.
 */
package si.quasara.managerreport.data;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * The stock of one product, with the quantity below which it runs short.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class StockEntry {

    /**
     * The product id is a Long here, while SaleForProduct uses a String id.
     */
    private final Long productId;
    private final String productName;
    private final String productGroupName;
    private final BigDecimal amount;
    private final BigDecimal criticalAmount;
    private final String metric;

    /**
     * Stores each argument as given; nothing compares amount with criticalAmount, so spotting a
     * shortage is left to whoever reads the record.
     */
    public StockEntry(Long productId, String productName, String productGroupName, BigDecimal amount, BigDecimal criticalAmount,
            String metric) {
        this.productId = productId;
        this.productName = productName;
        this.productGroupName = productGroupName;
        this.amount = amount;
        this.criticalAmount = criticalAmount;
        this.metric = metric;
    }
}
