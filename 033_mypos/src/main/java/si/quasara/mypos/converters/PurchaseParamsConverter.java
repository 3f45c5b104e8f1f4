/*
 * Copies a purchase request's tid, transaction uid, amount and reference number into the service
 * DTO.
 */
package si.quasara.mypos.converters;

import si.quasara.mypos.data.PurchaseParams;
import si.quasara.mypos.service.dto.MprPurchaseParams;

/**
 * Converts data for purchase transaction.
 */
public class PurchaseParamsConverter implements ToDtoConverter<PurchaseParams, MprPurchaseParams> {
    @Override
    public MprPurchaseParams toDto(PurchaseParams dataClass) {
        // The ReferenceNumberType enum is passed as its code, not the enum itself.
        return new MprPurchaseParams(dataClass.getTid(), dataClass.getTxnUid(),
                dataClass.getAmount(), dataClass.getReferenceNumber(),
                dataClass.getReferenceNumberType().getCode());
    }
}
