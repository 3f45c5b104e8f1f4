/*
 * Copies a transaction status query's tid, its own transaction uid and the uid of the transaction
 * to check into the service DTO.
 */
package si.quasara.mypos.converters;

import si.quasara.mypos.data.GetTxnStatusParams;
import si.quasara.mypos.service.dto.MprGetTxnStatusParams;

/**
 * Converts data for get transaction status call.
 */
public class GetTxnStatusParamsConverter implements ToDtoConverter<GetTxnStatusParams, MprGetTxnStatusParams> {
    @Override
    public MprGetTxnStatusParams toDto(GetTxnStatusParams dataClass) {
        return new MprGetTxnStatusParams(dataClass.getTid(), dataClass.getTxnUid(), dataClass.getTxnUidToCheck());
    }
}
