/*
 * Jackson-bound v1 order holding venue, price, timestamps, consumer details, status and type
 * enums, pre-order data, line items and delivery. Jackson fills the private fields directly by
 * their snake_case keys, while the getters and setters serve Java callers. Enum fields follow
 * their own enums' fallback to UNKNOWN, and any JSON key not declared here is dropped.
 */
package si.quasara.ordering.wolt.order.v1.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;

import si.quasara.ordering.wolt.dto.IdentifiableDto;

/**
 * Field detection only: Jackson neither calls these setters nor serializes through these getters,
 * so renaming an accessor changes nothing in the JSON mapping.
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order extends IdentifiableDto {

    /**
     * Public no-arg constructor Jackson uses to create the instance before writing fields.
     */
    public Order() {
    }

    /**
     * Nested objects stay null when their key is absent from the JSON.
     */
    @JsonProperty("venue") private Venue venue;
    @JsonProperty("price") private Money price;
    /**
     * Dates follow the mapper's date handling; by default a JSON number is read as epoch
     * milliseconds.
     */
    @JsonProperty("created_at") private Date createdAt;
    @JsonProperty("consumer_comment") private String consumerComment;
    @JsonProperty("pickup_eta") private Date pickupEta;
    @JsonProperty("attribution_id") private String attributionId;
    @JsonProperty("type") private OrderType type;
    @JsonProperty("pre_order") private PreOrder preOrder;
    @JsonProperty("consumer_name") private String consumerName;
    @JsonProperty("consumer_phone_number") private String consumerPhoneNumber;
    /**
     * Kept as a String, so leading zeros or letters in the order number survive as sent.
     */
    @JsonProperty("order_number") private String orderNumber;
    @JsonProperty("order_status") private OrderStatus orderStatus;
    @JsonProperty("modified_at") private Date modifiedAt;
    @JsonProperty("company_tax_id") private String companyTaxId;
    @JsonProperty("loyalty_card_number") private String loyaltyCardNumber;
    /**
     * Starts empty, so JSON without items still yields an empty list; an explicit null replaces it
     * with null.
     */
    @JsonProperty("items") private ArrayList<Item> items = new ArrayList<>();
    @JsonProperty("delivery") private Delivery delivery;

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public Money getPrice() {
        return price;
    }

    public void setPrice(Money price) {
        this.price = price;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getConsumerComment() {
        return consumerComment;
    }

    public void setConsumerComment(String consumerComment) {
        this.consumerComment = consumerComment;
    }

    public Date getPickupEta() {
        return pickupEta;
    }

    public void setPickupEta(Date pickupEta) {
        this.pickupEta = pickupEta;
    }

    public String getAttributionId() {
        return attributionId;
    }

    public void setAttributionId(String attributionId) {
        this.attributionId = attributionId;
    }

    public OrderType getType() {
        return type;
    }

    public void setType(OrderType type) {
        this.type = type;
    }

    public PreOrder getPreOrder() {
        return preOrder;
    }

    public void setPreOrder(PreOrder preOrder) {
        this.preOrder = preOrder;
    }

    public String getConsumerName() {
        return consumerName;
    }

    public void setConsumerName(String consumerName) {
        this.consumerName = consumerName;
    }

    public String getConsumerPhoneNumber() {
        return consumerPhoneNumber;
    }

    public void setConsumerPhoneNumber(String consumerPhoneNumber) {
        this.consumerPhoneNumber = consumerPhoneNumber;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public String getCompanyTaxId() {
        return companyTaxId;
    }

    public void setCompanyTaxId(String companyTaxId) {
        this.companyTaxId = companyTaxId;
    }

    public String getLoyaltyCardNumber() {
        return loyaltyCardNumber;
    }

    public void setLoyaltyCardNumber(String loyaltyCardNumber) {
        this.loyaltyCardNumber = loyaltyCardNumber;
    }

    /**
     * Returns the live list, so adding or removing items through it changes this order.
     */
    public ArrayList<Item> getItems() {
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    public Delivery getDelivery() {
        return delivery;
    }

}
