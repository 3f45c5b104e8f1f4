/*
 * Wraps a stored barcode and decides whether a scanned code belongs to it. Plain codes need an
 * exact string match. Encoded codes, as judged by EncodedBarcodeParser, are matched by a pattern
 * built from the stored code, and the same parser pulls the quantity out of the scanned value.
 * NULL_EAN_CODE has no code and matches nothing.
 */
package si.quasara.blagajna.product.data;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import si.quasara.blagajna.product.EncodedBarcodeParser;
import si.quasara.common.util.StringUtils;

public class EanCode implements Comparable<EanCode> {

	private String eanCode;
	public static final EanCode NULL_EAN_CODE = new EanCode();

	private EanCode() {
	}

	public EanCode(String eanCode) {
		this.eanCode = eanCode;
	}

	public boolean isEncoded() {
		return eanCode != null && EncodedBarcodeParser.isBarcodeEncoded(eanCode);
	}

	public BigDecimal extractQuantityAmount(String scannedEanCode) {
		// Null for plain codes, so callers must handle a missing quantity.
		if (isEncoded()) {
			EncodedBarcodeParser encodedBarcodeParser = new EncodedBarcodeParser(eanCode, scannedEanCode);
			return encodedBarcodeParser.getQuantity();
		}
		return null;
	}

	public boolean matches(String scannedEanCode) {
		if(isEncoded()) {
			// The whole scanned string must match the pattern, not just a prefix of it.
			return getMatchingRegexpPattern().matcher(scannedEanCode).matches();
		}
		return eanCode != null && eanCode.equals(scannedEanCode);
	}

	private Pattern getMatchingRegexpPattern() {
		// The stored code becomes the regular expression after its q, Q, x and X characters are
		// replaced; the pattern is compiled again on every call.
		return Pattern.compile(eanCode.replaceAll("[qQxX]", "\\d"));
	}

	@Override
	public int compareTo(EanCode that) {
		// A missing code is compared as an empty string, so NULL_EAN_CODE sorts before any
		// non-empty code.
		return StringUtils.emptyIfNull(this.eanCode).compareTo(StringUtils.emptyIfNull(that.eanCode));
	}
}
