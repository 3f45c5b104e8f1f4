/*
 * Filled through setters and written out by Jackson from its fields, because getter detection is
 * off. The class has no getters, so callers cannot read the values back. Each field maps to the
 * JSON name set on it, with Tax entries and YesNo nested as their own types.
 */
package si.quasara.rentlio.service.v1.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.List;

/**
 * One line added to a reservation's invoice.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class InvoiceItem {

    @JsonProperty("description")
    private String description;

    @JsonProperty("price")
    private BigDecimal price;

    /**
     * An int, so an unset quantity is sent as 0 rather than left out.
     */
    @JsonProperty("quantity")
    private int quantity;

    /**
     * Null unless set, and then written as JSON null under default inclusion.
     */
    @JsonProperty("discountPercent")
    private BigDecimal discountPercent;

    /**
     * Sent in whatever JSON form YesNo serialises to, not as a JSON boolean.
     */
    @JsonProperty("vatIncluded")
    private YesNo vatIncluded;

    /**
     * Stored as passed, so changes the caller makes to the list later show up in what is sent.
     */
    @JsonProperty("taxes")
    private List<Tax> taxes;


    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(BigDecimal price) {
        // The BigDecimal keeps its scale, so 10.00 is sent as 10.00.
        this.price = price;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setDiscountPercent(BigDecimal discountPercent) {
        this.discountPercent = discountPercent;
    }

    public void setVatIncluded(YesNo vatIncluded) {
        this.vatIncluded = vatIncluded;
    }

    public void setTaxes(List<Tax> taxes) {
        this.taxes = taxes;
    }
}
