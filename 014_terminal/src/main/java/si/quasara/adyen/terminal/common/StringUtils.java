/*
 * Static text helpers for padding, digit extraction, null-safe handling, replacing accented
 * letters with plain ones and parsing URL-encoded key=value strings. Every padding method builds
 * its fill through repeatChar, so a target length shorter than the text adds nothing and never
 * truncates.
 */
package si.quasara.adyen.terminal.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.Map;

public class StringUtils {

	public static String repeatChar(char ch, int length) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < length; i++) {
			s.append(ch);
		}
		return s.toString();
	}

	/**
	 * Returns only digits from string
	 *
	 * @param str
	 * @return String containing only digits from original String.
	 */
	public static String extractDigits(String str) {
		return str.replaceAll("[^\\d]", "");
	}

	public static String spaces(int length) {
		return repeatChar(' ', length);
	}

	public static String rpad(String text, int length) {
		return text + spaces(length - text.length());
	}

	public static String emptyIfNull(Object object) {
		return object == null ? "" : String.valueOf(object);
	}

	public static boolean isEmptyOrNull(String str) {
		return str == null || str.length() == 0;
	}

	public static String removeCarons(String str) {
		return replaceCharacters(str, "Č\u0106Ž\u0160Đčćžšđ", "CCZSDcczsd");
	}

	private static String replaceCharacters(String asciiString, String ascii, String unicode) {
		final StringBuffer sbuf = new StringBuffer(asciiString.length());
		int ch;
		final CharacterIterator iter = new StringCharacterIterator(asciiString);
		for (ch = iter.first(); ch != CharacterIterator.DONE; ch = iter.next()) {
			final int index = ascii.indexOf(ch);
			// Replacement is by position: the character at index i of the second argument becomes
			// the character at index i of the third, and any other character is copied as is.
			sbuf.append(index == -1 ? (char)ch : unicode.charAt(index));
		}
		return sbuf.toString();
	}

	public static String cpad(String text, int length) {
		int padCount = length - text.length();
		// Odd padding goes to the right: "ab" padded to 5 gives padCount 3, so one space before,
		// one after, plus one extra space at the end.
		return spaces(padCount / 2) + text + spaces(padCount / 2) + (padCount % 2 <= 0 ? "" : " ");
	}

	public static String mcpad(String text, int length) {
		StringBuilder s = new StringBuilder();
		for (String line : text.split("\n")) {
			s.append(cpad(line, length)).append('\n');
		}
		return s.toString();
	}

	public static String lpad(String text, int length) {
		return leftPad(text, length, ' ');
	}

	public static String leftPad(String str, int length, char padChar) {
		return repeatChar(padChar, length - str.length()) + str;
	}

	public static Map<String, String> getKeyValueMap(String keyValueData) {
		Map<String, String> map = new HashMap<String, String>();
		String[] pairs;
		try {
			// The whole string is decoded before splitting on &, so an encoded & inside a value
			// also splits pairs; only the first = in a pair separates key from value.
			pairs = URLDecoder.decode(keyValueData, "UTF-8").split("&");
			for (String pair : pairs) {
				int idx = pair.indexOf("=");
				if (idx == -1) {
					continue;
				}
				map.put(pair.substring(0, idx), pair.substring(idx + 1));
			}
		} catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
		}

		// A malformed escape makes decode throw before any pair is added, so the map comes back
		// empty; a repeated key keeps its last value.
		return map;
	}

}
