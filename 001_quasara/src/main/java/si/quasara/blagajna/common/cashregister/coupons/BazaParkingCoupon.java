/*
 * Builds an exit code from today's date: the last digit of the year followed by the day of the
 * year padded to three digits, so day 7 of a year ending in 5 gives "5007".
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.Date;

import si.quasara.common.util.DateUtils;

public class BazaParkingCoupon extends QrCodeCoupon {

	@Override
	public String getCode() {
		final Date today = DateUtils.today();
		String year = String.valueOf(DateUtils.getYear(today));
		return year.substring(year.length() - 1) + String.format("%03d", DateUtils.getDayOfYear(today));
	}

	@Override
	public String getLabel() {
		return "KODA ZA IZHOD\nIZ PARKIRIŠČA";
	}

}
