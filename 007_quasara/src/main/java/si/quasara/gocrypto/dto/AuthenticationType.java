/*
 * Authentication types sent in the authentication request; TOKEN is the only one.
 */
package si.quasara.gocrypto.dto;

public enum AuthenticationType {
	TOKEN
}
