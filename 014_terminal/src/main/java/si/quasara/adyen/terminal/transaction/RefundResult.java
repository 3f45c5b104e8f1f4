/*
 * Result of a reversal, carrying only AbstractResult's common status fields.
 */
package si.quasara.adyen.terminal.transaction;

public class RefundResult extends AbstractResult {
}
