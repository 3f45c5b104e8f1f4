/*
 * Lists event kinds, each tagged with the EcrEventTypeContext it belongs to, which getContext
 * returns.
 */
package si.quasara.ecr.analytics.events;

import static si.quasara.ecr.analytics.events.EcrEventTypeContext.ADYEN;
import static si.quasara.ecr.analytics.events.EcrEventTypeContext.COMMON;

public enum EcrEventType {

    /**
     * This is the only COMMON constant; every other constant here is tagged ADYEN.
     */
    PAYMENT(COMMON),

    ADYEN_PAYMENT_STARTED(ADYEN),
    ADYEN_PAYMENT_FINISHED(ADYEN),
    ADYEN_PROCESSING_EVENT(ADYEN),
    ADYEN_REFUND_STARTED(ADYEN),
    ADYEN_REFUND_FINISHED(ADYEN),

    ;

    private final EcrEventTypeContext context;

    EcrEventType(EcrEventTypeContext context) {
        this.context = context;
    }

    public EcrEventTypeContext getContext() {
        return context;
    }
}
