/*
 * Copies a refund request's tid, transaction uid and amount into the service DTO, in that order.
 */
package si.quasara.mypos.converters;

import si.quasara.mypos.data.RefundParams;
import si.quasara.mypos.service.dto.MprRefundParams;

/**
 * Converts data for refund transaction.
 */
public class RefundParamsConverter implements ToDtoConverter<RefundParams, MprRefundParams> {
    @Override
    public MprRefundParams toDto(RefundParams dataClass) {
        return new MprRefundParams(dataClass.getTid(), dataClass.getTxnUid(), dataClass.getAmount());
    }
}
