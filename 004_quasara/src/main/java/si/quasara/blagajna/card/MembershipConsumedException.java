/*
 * Checked exception meaning a membership has been used up.
 */
package si.quasara.blagajna.card;

public class MembershipConsumedException extends Exception {

}
