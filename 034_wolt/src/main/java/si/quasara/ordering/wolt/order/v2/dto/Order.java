/*
 * Models a whole order payload: venue, basket price, delivery, fees, line items, consumer details,
 * timestamps, type and status, pre-order data, cash payment and merchant. Jackson reads and writes
 * it only through the private fields, using the JsonProperty names. It skips keys it does not
 * know, so new fields in the payload do not break parsing. Nested objects missing from the input
 * stay null, while the item list starts empty. The getters return the stored objects themselves,
 * so changing a returned list or Date changes this order.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import si.quasara.ordering.wolt.dto.IdentifiableDto;

/**
 * Getter and setter detection is off, so Jackson never calls these accessors, and any check added
 * to a setter would be bypassed during deserialization.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order extends IdentifiableDto {

    @JsonProperty(value = "venue")
    private Venue venue;

    @JsonProperty(value = "basket_price")
    private BasketPrice basketPrice;

    @JsonProperty(value = "delivery")
    private Delivery delivery;

    @JsonProperty(value = "fees")
    private Fees fees;

    /**
     * The list starts empty so that an order whose JSON has no items key still yields a list to
     * iterate. An explicit null in the JSON, or a call to setItems(null), replaces it with null.
     */
    @JsonProperty(value = "items")
    private List<Item> items = new ArrayList<>();

    /**
     * How created_at, pickup_eta and modified_at are parsed from text or numbers depends on the
     * ObjectMapper's date settings, not on this class.
     */
    @JsonProperty(value = "created_at")
    private Date createdAt;

    @JsonProperty(value = "consumer_comment")
    private String consumerComment;

    @JsonProperty(value = "consumer_name")
    private String consumerName;

    @JsonProperty(value = "consumer_phone_number")
    private String consumerPhoneNumber;

    @JsonProperty(value = "pickup_eta")
    private Date pickupEta;

    @JsonProperty(value = "attribution_id")
    private String attributionId;

    /**
     * Both type and order_status use enums whose UNKNOWN constant catches unlisted strings only
     * when the mapper enables the unknown-enum default feature.
     */
    @JsonProperty(value = "type")
    private OrderType type;

    /**
     * Nothing here ties preOrder to type: each is bound independently, so either can be present
     * without the other.
     */
    @JsonProperty(value = "pre_order")
    private PreOrder preOrder;

    @JsonProperty(value = "order_number")
    private String orderNumber;

    @JsonProperty(value = "order_status")
    private OrderStatus orderStatus;

    @JsonProperty(value = "modified_at")
    private Date modifiedAt;

    @JsonProperty(value = "company_tax_id")
    private String companyTaxId;

    @JsonProperty(value = "loyalty_card_number")
    private String loyaltyCardNumber;

    @JsonProperty(value = "cash_payment")
    private CashPayment cashPayment;

    @JsonProperty(value = "merchant")
    private Merchant merchant;

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public BasketPrice getBasketPrice() {
        return basketPrice;
    }

    public void setBasketPrice(BasketPrice basketPrice) {
        this.basketPrice = basketPrice;
    }

    public Delivery getDelivery() {
        return delivery;
    }

    public void setDelivery(Delivery delivery) {
        this.delivery = delivery;
    }

    public Fees getFees() {
        return fees;
    }

    public void setFees(Fees fees) {
        this.fees = fees;
    }

    /**
     * This returns the live list, not a copy, so adding or removing items through it changes this
     * order.
     */
    public List<Item> getItems() {
        return items;
    }

    /**
     * The list passed in is stored as is, so later changes the caller makes to it show up here.
     */
    public void setItems(List<Item> items) {
        this.items = items;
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

    public CashPayment getCashPayment() {
        return cashPayment;
    }

    public void setCashPayment(CashPayment cashPayment) {
        this.cashPayment = cashPayment;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public void setMerchant(Merchant merchant) {
        this.merchant = merchant;
    }
}
