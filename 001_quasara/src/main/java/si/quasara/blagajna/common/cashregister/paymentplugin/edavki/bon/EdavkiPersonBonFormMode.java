/*
 * Lists the three modes in which the person bon form can run.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon;

public enum EdavkiPersonBonFormMode {
	STANDARD,
	TRIAL,
	CHECK_BALANCE
}
