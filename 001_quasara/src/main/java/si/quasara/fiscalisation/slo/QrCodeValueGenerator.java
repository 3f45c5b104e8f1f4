package si.quasara.fiscalisation.slo;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds the 60 digits of the tax QR code: the ZOI as a 39 digit decimal number, the 8 digit tax
 * number, the issue time as yyMMddHHmmss and a control digit, the sum of all digits before it modulo 10.
 */
public class QrCodeValueGenerator {
	private final String zoi;
	private final long taxNumber;
	private final Date timestamp;

	public QrCodeValueGenerator(String zoi, long taxNumber, Date timestamp) {
		this.zoi = zoi;
		this.taxNumber = taxNumber;
		this.timestamp = timestamp;
	}

	public String generate() {
		String zoiDecimal = new BigInteger(zoi, 16).toString();
		StringBuilder value = new StringBuilder();
		for (int i = zoiDecimal.length(); i < 39; i++) {
			value.append('0');
		}
		value.append(zoiDecimal);
		value.append(String.format("%08d", taxNumber));
		value.append(new SimpleDateFormat("yyMMddHHmmss").format(timestamp));
		value.append(controlDigit(value));
		return value.toString();
	}

	static int controlDigit(CharSequence digits) {
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			sum += digits.charAt(i) - '0';
		}
		return sum % 10;
	}
}
