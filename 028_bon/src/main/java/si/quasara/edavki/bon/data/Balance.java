package si.quasara.edavki.bon.data;

import java.math.BigDecimal;

/**
 * Balance is a functional envelope for tourist vouchers and their status for targeted user.
 *
 */
public class Balance {


    /**
     * Available amount from 2020
     */
    private BigDecimal availableAmountFrom2020;
    /**
     * Available amount from 2021
     */
    private BigDecimal availableAmountFrom2021;
    /**
     * Identification of person for which balance is tracked
     */
    private String emso;
    /**
     * Total value from 2020
     */
    private BigDecimal totalValueFrom2020;
    /**
     * Total value from 2021
     */
    private BigDecimal totalValueFrom2021;

    /**
     * Creates new instance.
     *
     * @param availableAmountFrom2020 available amount from 2020
     * @param availableAmountFrom2021 available amount from 2021
     * @param emso                    EMSO of person for which balance is tracked
     * @param totalValueFrom2020      total value from 2020
     * @param totalValueFrom2021      total value from 2021
     */
    public Balance(BigDecimal availableAmountFrom2020, BigDecimal availableAmountFrom2021, String emso, BigDecimal totalValueFrom2020, BigDecimal totalValueFrom2021) {
        // Values are stored as given, with no null check and no setters. Four of the five
        // parameters are BigDecimal, so swapping, e.g., availableAmountFrom2021 and
        // totalValueFrom2020 still compiles. Check argument order at each call site.
        this.availableAmountFrom2020 = availableAmountFrom2020;
        this.availableAmountFrom2021 = availableAmountFrom2021;
        this.emso = emso;
        this.totalValueFrom2020 = totalValueFrom2020;
        this.totalValueFrom2021 = totalValueFrom2021;
    }

    public BigDecimal getAvailableAmountFrom2020() {
        return availableAmountFrom2020;
    }

    public BigDecimal getAvailableAmountFrom2021() {
        return availableAmountFrom2021;
    }

    public String getEmso() {
        return emso;
    }

    public BigDecimal getTotalValueFrom2020() {
        return totalValueFrom2020;
    }

    public BigDecimal getTotalValueFrom2021() {
        return totalValueFrom2021;
    }
}
