package si.quasara.fiscalisation.slo;

import java.math.BigInteger;

/**
 * Reads the ZOI back from the 60 digits of a tax QR code (see QrCodeValueGenerator).
 */
public class QrCodeValueDecoder {
	private final String value;

	public QrCodeValueDecoder(String value) {
		if (value == null || !value.matches("[0-9]{60}")) {
			throw new IllegalArgumentException("QR code value must have 60 digits");
		}
		if (QrCodeValueGenerator.controlDigit(value.substring(0, 59)) != value.charAt(59) - '0') {
			throw new IllegalArgumentException("Wrong QR code control digit");
		}
		this.value = value;
	}

	public String getZoi() {
		return String.format("%032x", new BigInteger(value.substring(0, 39)));
	}
}
