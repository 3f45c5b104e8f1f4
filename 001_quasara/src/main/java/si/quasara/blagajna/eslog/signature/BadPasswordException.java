/*
 * Unchecked exception SigningHelper throws when the key store password is rejected.
 */
package si.quasara.blagajna.eslog.signature;

public class BadPasswordException extends RuntimeException {

}
