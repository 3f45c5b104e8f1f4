/*
 * Four options for which of a user's names is shown.
 */
package si.quasara.blagajna.user.data;

public enum UserPublicNameOption {

	FULL_NAME, FIRST_NAME, USERNAME, NICKNAME;
}
