/*
 * Unchecked exception with no message, thrown when a response's signature is missing, empty or
 * fails validation.
 */
package si.quasara.advantik.cloud.client.ecr.client;

public class InvalidSignatureException extends RuntimeException {

}
