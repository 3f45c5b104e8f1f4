/*
 * Unchecked error thrown when a response body fails signature validation.
 */
package si.quasara.payment.platform.ecr.client;

public class InvalidSignatureException extends RuntimeException {

}
