/*
 * Seven named states, from initializing through paid, cancelled, voided or unknown.
 */
package si.quasara.android;

public enum TransactionState {
  INITIALIZING,
  INITIALIZATIONERROR,
  PENDING,
  CANCELLED,
  PAID,
  VOIDED,
  UNKNOWN
}
