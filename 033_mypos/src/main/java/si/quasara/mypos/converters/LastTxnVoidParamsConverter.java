/*
 * Copies a last-transaction void request's tid, transaction uid, uid to void and amount into the
 * service DTO, in that order.
 */
package si.quasara.mypos.converters;

import si.quasara.mypos.data.LastTxnVoidParams;
import si.quasara.mypos.service.dto.MprLastTxnVoidParams;

/**
 * Converts data for last transaction void.
 */
public class LastTxnVoidParamsConverter implements ToDtoConverter<LastTxnVoidParams, MprLastTxnVoidParams> {
    @Override
    public MprLastTxnVoidParams toDto(LastTxnVoidParams dataClass) {
        return new MprLastTxnVoidParams(dataClass.getTid(), dataClass.getTxnUid(), dataClass.getTxnUidToVoid(), dataClass.getAmount());
    }
}
