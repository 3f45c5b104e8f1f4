/*
 * Describes one shop product as getAvailableProducts returns it and as a PlaceOrderRequestLine
 * refers to it. It is a read-only bean with an empty constructor beside the full one.
 */
package si.quasara.advantik.proxy.data;

import java.math.BigDecimal;

/**
 * A product of the online shop; quantityMultiplier is the step in which it is ordered.
 */
public class Product {

    /**
     * A primitive long, so an id that was never set reads as 0, unlike the nullable
     * quantityMultiplier.
     */
    private long catalogProductId;
    private String name;
    private String description;
    private String metric;
    /**
     * Net price for one unit of metric, held as BigDecimal so that amounts stay exact.
     */
    private BigDecimal netUnitPriceAmount;
    private Long quantityMultiplier;

    public Product() {
    }

    public Product(long catalogProductId, String name, String description, String metric,
                   BigDecimal netUnitPriceAmount, Long quantityMultiplier) {
        this.catalogProductId = catalogProductId;
        this.name = name;
        this.description = description;
        this.metric = metric;
        this.netUnitPriceAmount = netUnitPriceAmount;
        this.quantityMultiplier = quantityMultiplier;
    }

    public long getCatalogProductId() {
        return catalogProductId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getMetric() {
        return metric;
    }

    public BigDecimal getNetUnitPriceAmount() {
        return netUnitPriceAmount;
    }

    public Long getQuantityMultiplier() {
        return quantityMultiplier;
    }
}
