/*
 * EcrEvent carrying PaymentData, the same payload type as PaymentAddedEvent; only the class marks
 * the payment as removed.
 */
package si.quasara.ecr.analytics.events.payment;

import si.quasara.ecr.analytics.events.BusinessUnitInfo;
import si.quasara.ecr.analytics.events.EcrEvent;
import si.quasara.ecr.analytics.events.LegalEntityInfo;
import si.quasara.ecr.analytics.events.SourceType;

public class PaymentRemovedEvent extends EcrEvent<PaymentData> {

    public PaymentRemovedEvent(LegalEntityInfo legalEntityInfo,
                    BusinessUnitInfo businessUnitInfo,
                    String traceId,
                    String spanId,
                    SourceType sourceType,
                    String sourceId,
                    PaymentData data) {
        // Passes all seven arguments to EcrEvent unchanged and in order.
        super(legalEntityInfo, businessUnitInfo, traceId, spanId, sourceType, sourceId, data);
    }

}
