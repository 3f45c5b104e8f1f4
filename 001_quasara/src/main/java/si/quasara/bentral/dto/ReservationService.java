package si.quasara.bentral.dto;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import si.quasara.bentral.BentralItem;

/**
 * A service charged on a reservation, read with the reservation or sent to it (a room transfer).
 * The amount is the price of one quantity for one night.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ReservationService implements BentralItem {

    private static final String PERSON_NIGHT_QUANTITY_UNIT = "person_night";

    @JsonProperty("service")
    private String service;

    @JsonProperty("description")
    private String description;

    @JsonProperty("quantityUnit")
    private String quantityUnit;

    @JsonProperty("quantity")
    private int quantity;

    @JsonProperty("nights")
    private int nights;

    @JsonProperty("amount")
    private BigDecimal amount;

    @JsonProperty("tax")
    private TaxType tax;

    /**
     * The service code names the catalog product.
     */
    @Override
    public String getName() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setQuantityUnit(String quantityUnit) {
        this.quantityUnit = quantityUnit;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setNights(int nights) {
        this.nights = nights;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setTax(TaxType tax) {
        this.tax = tax;
    }

    /**
     * A per person and night service counts nights times quantity, e.g. 3 nights for 2 persons is
     * 6; any other service counts its quantity.
     */
    @Override
    public BigDecimal getChargedQuantity() {
        return new BigDecimal(PERSON_NIGHT_QUANTITY_UNIT.equals(quantityUnit) ? nights * quantity : quantity);
    }
}
