/*
 * Fixed set of three user kinds: STANDARD, DEVELOPER and SERVICE_MAN.
 */
package si.quasara.blagajna.user.data;

public enum TypeOfUser {
	STANDARD, DEVELOPER, SERVICE_MAN;
}
