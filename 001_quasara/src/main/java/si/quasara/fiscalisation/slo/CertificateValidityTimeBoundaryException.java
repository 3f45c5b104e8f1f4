package si.quasara.fiscalisation.slo;

import java.util.Date;

/**
 * The certificate is not valid at this time; the validity period is kept so callers can still show it.
 */
public class CertificateValidityTimeBoundaryException extends RuntimeException {

	private final Date validFrom;
	private final Date validTo;

	public CertificateValidityTimeBoundaryException(String message, Date validFrom, Date validTo) {
		super(message);
		this.validFrom = validFrom;
		this.validTo = validTo;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}
}
