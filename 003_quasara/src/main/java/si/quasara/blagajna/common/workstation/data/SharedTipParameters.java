/*
 * Holds the parameters for sharing tips in a plain mutable object whose fields start with working
 * defaults. The two simple percentages never read back as null because their getters coalesce to
 * zero. The other BigDecimal getters return whatever was last set, including null.
 */
package si.quasara.blagajna.common.workstation.data;

import java.math.BigDecimal;

import si.quasara.common.util.ObjectUtils;

public class SharedTipParameters {

	/**
	 * The defaults are 10 for the own tip percentage, 20 for the payments total percentage, a
	 * weight of 1 and 20 minutes at work.
	 */
	private BigDecimal ownTipPercentage = BigDecimal.TEN;
	private BigDecimal minPaymentsTotalPercentage = new BigDecimal(20);
	private int weightToAverageTip = 1;
	private int minMinutesAtWork = 20;
	/**
	 * The two simple percentages start at 50 each, which sums to 100.
	 */
	private BigDecimal simplePercentage1 = new BigDecimal(50);
	private BigDecimal simplePercentage2 = new BigDecimal(50);

	public BigDecimal getOwnTipPercentage() {
		return ownTipPercentage;
	}

	public void setOwnTipPercentage(BigDecimal ownTipPercentage) {
		this.ownTipPercentage = ownTipPercentage;
	}

	public BigDecimal getMinPaymentsTotalPercentage() {
		return minPaymentsTotalPercentage;
	}

	public void setMinPaymentsTotalPercentage(BigDecimal minPaymentsTotalPercentage) {
		this.minPaymentsTotalPercentage = minPaymentsTotalPercentage;
	}

	public int getWeightToAverageTip() {
		return weightToAverageTip;
	}

	public void setWeightToAverageTip(int weightToAverageTip) {
		this.weightToAverageTip = weightToAverageTip;
	}

	public int getMinMinutesAtWork() {
		return minMinutesAtWork;
	}

	public void setMinMinutesAtWork(int minMinutesAtWork) {
		this.minMinutesAtWork = minMinutesAtWork;
	}

	public BigDecimal getSimplePercentage1() {
		// Through coalesce, a null set by setSimplePercentage1 reads back as BigDecimal.ZERO, so
		// arithmetic on the result needs no null check.
		return ObjectUtils.coalesce(simplePercentage1, BigDecimal.ZERO);
	}

	public void setSimplePercentage1(BigDecimal simplePercentage1) {
		this.simplePercentage1 = simplePercentage1;
	}

	public BigDecimal getSimplePercentage2() {
		return ObjectUtils.coalesce(simplePercentage2, BigDecimal.ZERO);
	}

	public void setSimplePercentage2(BigDecimal simplePercentage2) {
		this.simplePercentage2 = simplePercentage2;
	}

}
