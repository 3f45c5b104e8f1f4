/*
 * Subclass of EcrEvent whose payload is AdyenRefundData; besides the constructor it adds no fields
 * or methods.
 */
package si.quasara.ecr.analytics.events.adyen;

import si.quasara.ecr.analytics.events.BusinessUnitInfo;
import si.quasara.ecr.analytics.events.EcrEvent;
import si.quasara.ecr.analytics.events.LegalEntityInfo;
import si.quasara.ecr.analytics.events.SourceType;

public class AdyenRefundStartedEvent extends EcrEvent<AdyenRefundData> {

    public AdyenRefundStartedEvent(LegalEntityInfo legalEntityInfo,
                    BusinessUnitInfo businessUnitInfo,
                    String traceId,
                    String spanId,
                    SourceType sourceType,
                    String sourceId,
                    AdyenRefundData data) {
        // All seven arguments reach EcrEvent as given, in the same order.
        super(legalEntityInfo, businessUnitInfo, traceId, spanId, sourceType, sourceId, data);
    }

}
