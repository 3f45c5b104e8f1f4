/*
 * Defines annual interest rates in percent, each valid from its start date until the next entry
 * begins. The fixed list, in ascending start order, is walked forward once per calculation by
 * InterestCalculator.
 */
package si.quasara.blagajna.interest;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import si.quasara.common.util.DateUtils;

public class InterestRate {

	/**
	 * InterestCalculator only moves forward through this list, comparing each start date with the
	 * current day, so entries must stay in ascending date order. Arrays.asList returns a
	 * fixed-size list. Consecutive entries with an equal rate still split the accrual, and each
	 * split is rounded separately.
	 */
	public static final List<InterestRate> RATES = Arrays.asList(
		new InterestRate(DateUtils.createDate(2000, 0, 1), new BigDecimal("0")),	// obrestna mera 0 pomeni, da se dolg ne obrestuje
		new InterestRate(DateUtils.createDate(2003, 5, 28), new BigDecimal("17")),
		new InterestRate(DateUtils.createDate(2004, 0, 1), new BigDecimal("15.5")),
		new InterestRate(DateUtils.createDate(2006, 0, 1), new BigDecimal("13.5")),
		new InterestRate(DateUtils.createDate(2006, 6, 1), new BigDecimal("12.5")),
		new InterestRate(DateUtils.createDate(2007, 0, 1), new BigDecimal("11.5")),
		new InterestRate(DateUtils.createDate(2007, 6, 1), new BigDecimal("12")),
		new InterestRate(DateUtils.createDate(2008, 0, 1), new BigDecimal("12")),
		new InterestRate(DateUtils.createDate(2008, 6, 1), new BigDecimal("12")),
		new InterestRate(DateUtils.createDate(2009, 0, 1), new BigDecimal("10.5")),
		new InterestRate(DateUtils.createDate(2009, 6, 1), new BigDecimal("9")),
		new InterestRate(DateUtils.createDate(2010, 0, 1), new BigDecimal("9")),
		new InterestRate(DateUtils.createDate(2010, 6, 1), new BigDecimal("9")),
		new InterestRate(DateUtils.createDate(2011, 0, 1), new BigDecimal("9")),
		new InterestRate(DateUtils.createDate(2011, 6, 1), new BigDecimal("9.25"))
	);		// vsaka obrestna mera velja do začetka naslednje
	

	private Date validFromDate;
	private BigDecimal yearlyRate;

	/**
	 * Obrestna mera, ki velja od validFrom do začetka naslednje obrestne mere.
	 */
	public InterestRate(Date validFrom, BigDecimal rate) {
		validFromDate = validFrom;
		yearlyRate = rate;
	}

	public Date getValidFromDate() {
		return validFromDate;
	}

	/**
	 * V odstotkih.
	 */
	public BigDecimal getYearlyRate() {
		return yearlyRate;
	}



	@Override
	public String toString() {
		return "InterestRate " + validFromDate + ", yearlyRate = " + yearlyRate + " %";
	}

	/**
	 * @return datum pred dnevom, ko je zacela veljati ta obrestna mera.
	 */
	public Date getLastDayOfPreviousInterestRate() {
		// InterestCalculator ends the previous rate's period on this day, so with inclusive day
		// counts adjacent periods neither overlap nor leave a gap.
		return DateUtils.getPreviousDay(getValidFromDate());
	}

}
