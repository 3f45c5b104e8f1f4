/*
 * Currencies a payment request can be made in; EUR is the only one.
 */
package si.quasara.gocrypto.dto;

public enum Currency {
	EUR
}
