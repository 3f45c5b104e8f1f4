/*
 * Holds one line of an order notification, bound to JSON through its fields in the same way as
 * OrderEvent, with unknown properties skipped. Price and quantity are BigDecimal, so fractional
 * quantities fit. Both label sets must be non-null when validated but may be empty.
 */
package si.quasara.slorder.ecr.notifications;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.Set;

import lombok.Getter;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderItem {

    @Getter
    @NotBlank
    private String id;

    @Getter
    @NotBlank
    private String productPosId;

    @Getter
    @NotBlank
    private String productName;

    @Getter
    @NotNull
    private BigDecimal unitPrice;

    @Getter
    @NotNull
    private BigDecimal quantity;

    /**
     * The only field without a constraint, so it may be null or blank.
     */
    @Getter
    private String comment;

    @Getter
    @NotNull
    private Set<String> mandatoryLabels;

    @Getter
    @NotNull
    private Set<String> optionalLabels;

    public OrderItem() {
    }

    /**
     * Stores the given sets as they are, without copying them, so later changes to those sets show
     * through the getters.
     */
    public OrderItem(String id, String productPosId, String productName, BigDecimal unitPrice, BigDecimal quantity, String comment,
            Set<String> mandatoryLabels, Set<String> optionalLabels) {
        this.id = id;
        this.productPosId = productPosId;
        this.productName = productName;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        this.comment = comment;
        this.mandatoryLabels = mandatoryLabels;
        this.optionalLabels = optionalLabels;
    }
}
