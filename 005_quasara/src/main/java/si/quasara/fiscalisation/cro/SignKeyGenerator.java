/*
 * Stores the seller number digits, premise and device as text, which InvoiceRequest copies so its
 * message matches the code.
 */
package si.quasara.fiscalisation.cro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import si.quasara.common.util.StringUtils;

/**
 * Computes the protected code (ZKI) of an invoice: the MD5 (hex) of the signature of OIB, issue
 * time, invoice number, business premise, device and total.
 */
public class SignKeyGenerator {
	private final String oib;
	private final String businessPremise;
	private final String device;
	private final SigningHelper signingHelper;

	public SignKeyGenerator(String vatNumber, String businessPremise, long device, SigningHelper signingHelper) {
		this.oib = StringUtils.extractDigits(vatNumber);
		this.businessPremise = businessPremise;
		this.device = String.valueOf(device);
		this.signingHelper = signingHelper;
	}

	public String generate(long invoiceNumber, Date issueTime, BigDecimal total) {
		// Parts are joined with no separator; the time has a space between date and time, and the
		// total is rounded half up to two decimals.
		String data = oib + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(issueTime) + invoiceNumber
				+ businessPremise + device + total.setScale(2, RoundingMode.HALF_UP).toPlainString();
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(signingHelper.sign(data))) {
				// MD5 gives 16 bytes, so the code is always 32 lowercase hex characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java runtime must provide MD5, so this is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	public String getOib() {
		return oib;
	}

	public String getBusinessPremise() {
		return businessPremise;
	}

	public String getDevice() {
		return device;
	}
}
