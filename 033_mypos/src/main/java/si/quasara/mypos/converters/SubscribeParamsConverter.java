/*
 * Copies a subscribe request's tid, transaction uid and currency into the service DTO, with the
 * SubscribeAction passed as its code.
 */
package si.quasara.mypos.converters;

import si.quasara.mypos.data.SubscribeParams;
import si.quasara.mypos.service.dto.MprSubscribeParams;

/**
 * Converts data for subscribe transaction.
 */
public class SubscribeParamsConverter implements ToDtoConverter<SubscribeParams, MprSubscribeParams> {
    @Override
    public MprSubscribeParams toDto(SubscribeParams dataClass) {
        return new MprSubscribeParams(dataClass.getTid(), dataClass.getTxnUid(), dataClass.getCurrency(), dataClass.getSubscribeAction().getCode());
    }
}
