/*
 * Unchecked marker that getUlong throws when a code is not a nonzero integer.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

public class UlongException extends RuntimeException {
}
