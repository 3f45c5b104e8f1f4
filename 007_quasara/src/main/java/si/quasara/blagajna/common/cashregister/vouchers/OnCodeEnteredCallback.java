/*
 * Receives all codes gathered for one return line in a single array.
 */
package si.quasara.blagajna.common.cashregister.vouchers;

public interface OnCodeEnteredCallback {

	void onEntered(String[] codes);
}
