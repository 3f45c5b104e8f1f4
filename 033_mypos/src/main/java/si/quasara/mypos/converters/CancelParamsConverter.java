/*
 * Maps a cancel request's tid, its own transaction uid and the uid to cancel into the service DTO.
 */
package si.quasara.mypos.converters;

import si.quasara.mypos.data.CancelParams;
import si.quasara.mypos.service.dto.MprCancelParams;

/**
 * Converts data for cancel transaction.
 */
public class CancelParamsConverter implements ToDtoConverter<CancelParams, MprCancelParams> {
    @Override
    public MprCancelParams toDto(CancelParams dataClass) {
        // Values go over unchanged, in this order.
        return new MprCancelParams(dataClass.getTid(), dataClass.getTxnUid(), dataClass.getTxnUidToCancel());
    }
}
