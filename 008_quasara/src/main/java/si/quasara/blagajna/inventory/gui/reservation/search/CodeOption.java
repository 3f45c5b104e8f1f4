/*
 * Encodes which product identifiers to show (internal code, barcode, both or neither), built from
 * two independent flags.
 */
package si.quasara.blagajna.inventory.gui.reservation.search;

public enum CodeOption {
    NONE, CODE, BARCODE, BOTH;

    /**
     * Maps the two flags to one value; for example code=true, barcode=false gives CODE, and both
     * false gives NONE.
     */
    public static CodeOption getCodeOption(boolean code, boolean barcode) {
        CodeOption option;
        if (code && barcode) {
            option = BOTH;
        } else if (code) {
            option = CODE;
        } else if (barcode) {
            option = BARCODE;
        } else {
            option = NONE;
        }
        return option;
    }
}
