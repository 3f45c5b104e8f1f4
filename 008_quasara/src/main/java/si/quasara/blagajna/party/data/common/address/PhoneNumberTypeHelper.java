/*
 * Classifies phone numbers as mobile or not, and tests whether a string has the Slovenian national
 * digit form. The object overload trusts an explicit MOBILE type first and otherwise falls back to
 * the string check, which works on digits only.
 */
package si.quasara.blagajna.party.data.common.address;

import java.util.HashSet;
import java.util.Set;

import si.quasara.common.util.StringUtils;

public class PhoneNumberTypeHelper {

	private static final Set<String> LOCAL_PREFIXES = new HashSet<String>();
	
	static {
		LOCAL_PREFIXES.add("01");
		LOCAL_PREFIXES.add("02");
		LOCAL_PREFIXES.add("03");
		LOCAL_PREFIXES.add("04");
		LOCAL_PREFIXES.add("05");
		LOCAL_PREFIXES.add("07");
	}

	public static boolean isMobile(PhoneNumber number) {
		if (number == null) {
			return false;
		}
		// An explicit MOBILE type wins; any other type is still judged by the number's digits.
		if (number.getType().equals(PhoneNumberType.MOBILE)) {
			return true;
		}
		return isMobile(number.getNumber());
	}
	
	public static boolean isMobile(String number) {
		if (StringUtils.isEmptyOrNull(number)) {
			return false;
		}
		// Strips an international "00" and the "386" country code, then restores the leading "0",
		// so "+386 1 234 5678" becomes "012345678".
		String digits = StringUtils.extractDigits(number);
		if (digits.startsWith("00")) {
			digits = digits.substring(2);
		}
		boolean containsCountryCode = digits.startsWith("386"); 
		if (containsCountryCode) {
			digits = digits.substring(3);
			digits = "0" + digits;
		}
		// Only nine-digit national numbers can be mobile; shorter or longer ones return false.
		if (digits.length() != 9) {
			return false;
		}
		// A listed prefix followed by a third digit other than 0 or 1 means not mobile:
		// "012345678" returns false, while "041123456" passes every prefix and returns true.
		for (String localPrefix : LOCAL_PREFIXES) {
			if (digits.startsWith(localPrefix) && digits.charAt(2) != '0' && digits.charAt(2) != '1') {
				return false;
			}
		}
		return true;
	}

	public static boolean isSlovenianPhoneNumber(String value) {
		String digits = StringUtils.extractDigits(value);
		if (digits.startsWith("0") && digits.length() == 9) {
			return true;
		}
		return false;
	}
	
}
