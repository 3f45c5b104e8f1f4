/*
 * Keeps quantities for a sales document keyed by product type, tax type and gross price. Each
 * addQuantityLine call either starts an entry with the given quantity or adds to the one stored
 * under an equal key, and getProductSummaries returns that same map.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.order.gui.DocumentNumber;

public class ExportSalesDocumentSummary extends ExportDocumentSummary {

    private Map<ProductMapKey, BigDecimal> productSummaries = new HashMap<>();

    public ExportSalesDocumentSummary(Long id, DocumentNumber number, Date documentTimestamp, Currency currency,
                                      ExportPartySummary purchaserSummary, ExportPartySummary vendorSummary){
        // Passes null where ExportSalesOrderSummary passes an order id and a VAT timestamp.
        super(id, null, number, documentTimestamp, null, BigDecimal.ZERO, currency, purchaserSummary, vendorSummary);
    }

    public Map<ProductMapKey, BigDecimal> getProductSummaries() {
        return productSummaries;
    }

    /**
     * Two calls with product type 3, tax type 1, price 10.00 and quantities 2 and 1 leave one
     * entry of 3. BigDecimal equality counts scale, so a price of 10.0 opens a separate entry.
     */
    public void addQuantityLine(Long productTypeId, BigDecimal grossPrice, Long taxTypeId, BigDecimal quantity){
        ProductMapKey productMapKey = new ProductMapKey(productTypeId, taxTypeId, grossPrice);
        productSummaries.put(productMapKey, productSummaries.containsKey(productMapKey) ? productSummaries.get(productMapKey).add(quantity) : quantity);
    }

    /**
     * Key for productSummaries; equals and hashCode use all three fields, so equal keys share one
     * entry and a null field matches only another null.
     */
    public class ProductMapKey {

        private Long productTypeId;
        private Long taxTypeId;
        private BigDecimal price;

        public ProductMapKey(Long productTypeId, Long taxTypeId, BigDecimal price){
            this.productTypeId = productTypeId;
            this.taxTypeId = taxTypeId;
            this.price = price;
        }

        public Long getProductTypeId() {
            return productTypeId;
        }

        public Long getTaxTypeId() {
            return taxTypeId;
        }

        public BigDecimal getPrice() {
            return price;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ProductMapKey that = (ProductMapKey) o;
            return Objects.equals(productTypeId, that.productTypeId) && Objects.equals(taxTypeId, that.taxTypeId) && Objects.equals(price, that.price);
        }

        @Override
        public int hashCode() {
            return Objects.hash(productTypeId, taxTypeId, price);
        }
    }
}
