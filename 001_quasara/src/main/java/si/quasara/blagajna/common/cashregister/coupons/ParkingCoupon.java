/*
 * A QR coupon whose code changes daily. getCode looks up today's day of the month in a fixed table
 * of 31 six-digit strings, and the label gives the two-line exit text.
 */
package si.quasara.blagajna.common.cashregister.coupons;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import si.quasara.common.util.DateUtils;

public class ParkingCoupon extends QrCodeCoupon {

	/**
	 * Keyed 1 to 31 to cover the full day-of-month range, so every calendar day finds an entry.
	 */
	private static final Map<Integer, String> codes = new HashMap<>();
	static {
		codes.put(1,  "767592");
		codes.put(2,  "749481");
		codes.put(3,  "138551");
		codes.put(4,  "398696");
		codes.put(5,  "054645");
		codes.put(6,  "158293");
		codes.put(7,  "445359");
		codes.put(8,  "692578");
		codes.put(9,  "209291");
		codes.put(10, "436704");
		codes.put(11, "163763");
		codes.put(12, "332524");
		codes.put(13, "410513");
		codes.put(14, "955898");
		codes.put(15, "151954");
		codes.put(16, "445918");
		codes.put(17, "459746");
		codes.put(18, "460136");
		codes.put(19, "817857");
		codes.put(20, "404495");
		codes.put(21, "242229");
		codes.put(22, "028503");
		codes.put(23, "980495");
		codes.put(24, "159390");
		codes.put(25, "610216");
		codes.put(26, "417568");
		codes.put(27, "500324");
		codes.put(28, "840005");
		codes.put(29, "305727");
		codes.put(30, "457282");
		codes.put(31, "630292");
	}

	@Override
	public String getCode() {
		// Builds a new Date rather than calling DateUtils.today; only the day of the month is
		// used.
		return codes.get(DateUtils.getDayOfMonth(new Date()));
	}

	@Override
	public String getLabel() {
		return "KODA ZA IZHOD\nIZ PARKIRIŠČA";
	}

}
