/*
 * Subclass of EcrEvent that carries AdyenPaymentData; apart from the constructor it adds no fields
 * or methods of its own.
 */
package si.quasara.ecr.analytics.events.adyen;

import si.quasara.ecr.analytics.events.BusinessUnitInfo;
import si.quasara.ecr.analytics.events.EcrEvent;
import si.quasara.ecr.analytics.events.LegalEntityInfo;
import si.quasara.ecr.analytics.events.SourceType;

public class AdyenPaymentStartedEvent extends EcrEvent<AdyenPaymentData> {

    public AdyenPaymentStartedEvent(LegalEntityInfo legalEntityInfo,
                    BusinessUnitInfo businessUnitInfo,
                    String traceId,
                    String spanId,
                    SourceType sourceType,
                    String sourceId,
                    AdyenPaymentData data) {
        // Every argument goes to EcrEvent as given; nothing is checked here.
        super(legalEntityInfo, businessUnitInfo, traceId, spanId, sourceType, sourceId, data);
    }

}
