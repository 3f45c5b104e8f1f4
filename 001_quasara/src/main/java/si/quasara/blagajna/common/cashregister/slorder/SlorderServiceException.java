/*
 * Wraps a failed remote call's exception as the cause of a single checked type.
 */
package si.quasara.blagajna.common.cashregister.slorder;

public class SlorderServiceException extends Throwable {
    public SlorderServiceException(Exception e) {
        super(e);
    }
}
