package si.quasara.fiscalisation.aut.data;

import java.math.BigDecimal;

/**
 * The tax rate buckets of an Austrian receipt.
 */
public enum AutTaxType {
    SATZ_NORMAL(new BigDecimal("20")),
    SATZ_ERMAESSIGT_1(new BigDecimal("10")),
    SATZ_ERMAESSIGT_2(new BigDecimal("13")),
    SATZ_NULL(BigDecimal.ZERO),
    SATZ_BESONDERS(new BigDecimal("19"));

    private final BigDecimal rate;

    AutTaxType(BigDecimal rate) {
        this.rate = rate;
    }

    /**
     * A rate that is none of the others falls under the special rate.
     */
    public static AutTaxType fromRate(BigDecimal rate) {
        for (AutTaxType type : values()) {
            if (type.rate.compareTo(rate) == 0) {
                return type;
            }
        }
        return SATZ_BESONDERS;
    }
}
