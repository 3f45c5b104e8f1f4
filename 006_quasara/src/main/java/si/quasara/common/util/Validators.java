/*
 * Format checks for a 13-digit EMSO and an 8-digit tax number; neither computes a check digit.
 */
package si.quasara.common.util;

public class Validators {

	static int EMSO_L = 13;
	static int TAX_NO_L = 8;
	
	public static boolean isValidEmso(String emso) {
		if (emso.length() != EMSO_L)
			return false;
		for (int i=0; i<EMSO_L; i++)
			if (!Character.isDigit(emso.charAt(i)))
				return false;
		// Indices 7 to 9 must read 500 or 505, and index 4 must be 8, 9 or 0.
		if (!emso.substring(7, 10).equals("500") && !emso.substring(7, 10).equals("505"))
			return false;
		if ((emso.charAt(4) != '8') && (emso.charAt(4) != '9') && (emso.charAt(4) != '0'))
			return false;
		int dan = Integer.valueOf(emso.substring(0, 2));
		if (dan == 0)
			return false;
		int mesec = Integer.valueOf(emso.substring(2, 4));
		// Day is checked against month, with February allowing up to 29 in any year. Day 31 with
		// month 04 breaks out and returns false; month 13 hits default.
		switch (mesec) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			if (dan < 32)
				return true;
			break;
		case 2:
			if (dan < 30)
				return true;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			if (dan < 31)
				return true;
			break;
		default:
			return false;
		}
		return false;
	}
	
	public static boolean isValidVatNumber(String vatNo) {
		if (vatNo.length() != TAX_NO_L)
			return false;
		for (int i=0; i<TAX_NO_L; i++)
			if (!Character.isDigit(vatNo.charAt(i)))
				return false;
		return true;
	}
}
