/*
 * Unchecked exception meaning a membership cannot be used right now.
 */
package si.quasara.blagajna.card;

public class MembershipInvalidException extends RuntimeException {

}
