/*
 * Holds one line item of an order, read-only after Jackson fills it from the line_items array.
 */
package si.quasara.woocommerce.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderItem {
    
    @JsonProperty("product_id")
    private int productId;
    
    @JsonProperty("sku")
    private String productSKU;

    @JsonProperty("quantity")
    private int quantity;
    
    /**
     * Subtotal and total stay as the text the API sends, so no numeric conversion happens during
     * decoding.
     */
    @JsonProperty("subtotal")
    private String subtotal;
    
    @JsonProperty("total")
    private String total;
    
    
    
    public OrderItem() {
    }

    public int getProductId() {
        return productId;
    }

    public String getProductSKU() {
        return productSKU;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getSubtotal() {
        return subtotal;
    }

    public String getTotal() {
        return total;
    }

    
}
