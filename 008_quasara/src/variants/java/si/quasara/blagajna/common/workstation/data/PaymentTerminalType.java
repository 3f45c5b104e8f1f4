/*
 * Lists the two payment terminal types a terminal can be configured with.
 */
package si.quasara.blagajna.common.workstation.data;

public enum PaymentTerminalType {
	PAYWISER,
	BANKART
	;
}
