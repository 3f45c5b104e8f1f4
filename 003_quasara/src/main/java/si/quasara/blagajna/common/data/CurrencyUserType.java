package si.quasara.blagajna.common.data;

import si.quasara.blagajna.party.data.common.address.HardcodedLOVUserType;

/**
 * Stores a Currency as its three-letter code; getCurrencyByCode and getCode must stay inverse of
 * each other.
 */
public class CurrencyUserType
        extends HardcodedLOVUserType
{
    public CurrencyUserType() {
        super(Currency.class);
    }

    @Override
    protected Object getByCode(String code) {
        return Currency.getCurrencyByCode(code);
    }

    @Override
    protected String getCode(Object currency) {
        return ((Currency)currency).getCode();
    }
}
