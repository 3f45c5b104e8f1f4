/*
 * Checked exception with no message, signalling that a device lookup found nothing.
 */
package si.quasara.adyen.terminal.common.network;

public class NotFoundException extends Exception {
}
