/*
 * Lists the states of a payment transaction, each flagged final or not; only INITIALIZING and
 * PENDING are non-final.
 */
package si.quasara.android;

public enum TransactionState {
	INITIALIZING(false), INITIALIZATIONERROR(true), PENDING(false), CANCELLED(true), PAID(true), VOIDED(true), UNKNOWN(true);
	
	private boolean isFinal;
	TransactionState(boolean isFinal) {
		this.isFinal = isFinal;
	}

	public boolean isFinal() {
		return isFinal;
	}
}
