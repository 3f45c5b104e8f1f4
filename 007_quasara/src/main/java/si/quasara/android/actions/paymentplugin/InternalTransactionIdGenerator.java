/*
 * Hands out internal payment transaction ids, each wrapping a fresh random UUID string.
 */
package si.quasara.android.actions.paymentplugin;

import java.util.UUID;

public class InternalTransactionIdGenerator {

    public static synchronized InternalTransactionId getId() {
        return new InternalTransactionId(UUID.randomUUID().toString());
    }
}
