/*
 * Splits a scanned barcode against a template of the same length. Digits in the template must
 * match exactly, and runs of q, x or # mark encoded fields. Each run is collected and decoded when
 * it ends: q becomes a quantity in thousandths, x is kept as text and # is dropped.
 */
package si.quasara.blagajna.product;

import java.math.BigDecimal;

public class EncodedBarcodeParser {

	public static final String WILDCARD_REGEX = "^[qQxX]$";
	public static final String SQL_REGEX = "[qQxX#]";

	private static final BigDecimal KILO = new BigDecimal(1000);

	private BigDecimal quantity;
	private String ignore;

	public EncodedBarcodeParser(String template, String actual) {
		if (template.length() != actual.length()) {
			throw new IllegalArgumentException("Barcode and template length mismatch! Barcode: " + actual + " template: "
					+ template);
		}

		Character key = null;
		StringBuilder sb = new StringBuilder();

		// The loop runs one step past the end with a null template character so the last run is
		// flushed. For example, template "20xxqqqqq" with "201234567" gives ignore "12" and
		// quantity 34567/1000 = 34.567.
		for (int i = 0; i <= template.length(); i++) {
			Character templateCh = i < template.length() ? Character.toLowerCase(template.charAt(i)) : null;

			if (templateCh != null && Character.isDigit(templateCh)) {
				if (actual.charAt(i) != templateCh) {
					throw new IllegalArgumentException("Barcode mismatch at index " + i + "! Barcode: " + actual
							+ " template: " + template);
				}

				templateCh = null;
			}

			if (templateCh != key) {
				if (key != null) {
					String value = sb.toString();

					if (key == 'q') {
						quantity = new BigDecimal(value).divide(KILO);
					} else if (key == 'x') {
						ignore = value;
					} else if (key == '#') {
						// skip
					} else {
						throw new IllegalArgumentException("Illegal wildcard in barcode: " + template);
					}
				}

				sb.setLength(0);
				key = templateCh;
			}

			if (key != null) {
				sb.append(actual.charAt(i));
			}
		}
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public String getIgnore() {
		return ignore;
	}

	/**
	 * True when the string holds any non-digit, as a template with wildcards does.
	 */
	public static boolean isBarcodeEncoded(String barcode) {
		return barcode.matches(".*\\D.*");
	}
}
