/*
 * Payment terminal vendors; PaymentTerminal stores the chosen one by constant name.
 */
package si.quasara.blagajna.common.workstation.data;

public enum PaymentTerminalType {
    BANKART,
    SIX
    , 
	ADYEN
}
