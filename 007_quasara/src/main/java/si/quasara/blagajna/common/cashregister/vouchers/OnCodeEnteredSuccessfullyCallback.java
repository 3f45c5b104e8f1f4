/*
 * Receives one code for a sale line, once per accepted entry.
 */
package si.quasara.blagajna.common.cashregister.vouchers;

public interface OnCodeEnteredSuccessfullyCallback {

	void onEntered(String code);
}
