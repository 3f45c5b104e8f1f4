/*
 * Holds one WooCommerce order as it is read from and sent back to the orders endpoints; Jackson
 * fills the private fields directly by their JSON names, so most fields have only getters.
 */
package si.quasara.woocommerce.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Fields in the response JSON with no matching property are skipped instead of failing decoding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order {
    
    @JsonProperty("id")
    private int id;
    
    @JsonProperty("number")
    private String number;

    @JsonProperty("status")
    private OrderStatus status;
    
    @JsonProperty("date_created")
    private Date dateCreated;
    
    @JsonProperty("customer_id")
    private int customerId;
    
    @JsonProperty("total")
    private String total;
    
    @JsonProperty("currency")
    private String currency;
    
    @JsonProperty("line_items")
    private OrderItem[] orderItems;
    
    
    
    public Order() {
    }

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public OrderStatus getStatus() {
        return status;
    }

    /**
     * The only setter; updateOrder sends the whole object, so a status change goes out together
     * with the other fields as they were read.
     */
    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getTotal() {
        return total;
    }

    public String getCurrency() {
        return currency;
    }

    public OrderItem[] getOrderItems() {
        return orderItems;
    }

}
