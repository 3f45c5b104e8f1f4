/*
 * Gateway payment states, where INITIATED and PENDING are non-final and the other four are final.
 */
package si.quasara.paywiser.client.dto;

public enum PaymentStatusCode {
	INITIATED(false),
	PENDING(false),
	SUCCEEDED(true),
	FAILED(true),
	CANCELLED(true),
	EXPIRED(true);

	private final boolean finalStatus;

	PaymentStatusCode(boolean finalStatus) {
		this.finalStatus = finalStatus;
	}

	public boolean isFinalStatus() {
		return finalStatus;
	}
}
