package si.quasara.bentral.dto;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The VAT rates a reservation service can carry, sent as their percentage.
 */
public enum TaxType {
    STANDARD("22"),
    REDUCED("9.5"),
    LOWER_REDUCED("5"),
    EXEMPT("0");

    private final BigDecimal percentage;

    TaxType(String percentage) {
        this.percentage = new BigDecimal(percentage);
    }

    @JsonValue
    public BigDecimal getPercentage() {
        return percentage;
    }

    /**
     * A rate with no tax type throws IllegalArgumentException.
     */
    public static TaxType fromPercentage(BigDecimal percentage) {
        for (TaxType taxType : values()) {
            if (taxType.percentage.compareTo(percentage) == 0) {
                return taxType;
            }
        }
        throw new IllegalArgumentException("No Bentral tax type for " + percentage + "%");
    }
}
