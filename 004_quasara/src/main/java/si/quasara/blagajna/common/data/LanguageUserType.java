/*
 * Adapts Language to HardcodedLOVUserType: the base receives Language.class, a code resolves
 * through Language.getLanguageByCode, and a value turns back into its code via getCode.
 */
package si.quasara.blagajna.common.data;

import si.quasara.blagajna.party.data.common.address.HardcodedLOVUserType;
import si.quasara.common.data.Language;

public class LanguageUserType
        extends HardcodedLOVUserType
{
    public LanguageUserType() {
        super(Language.class);
    }

    @Override
    protected Object getByCode(String code) {
        return Language.getLanguageByCode(code);
    }

    @Override
    protected String getCode(Object language) {
        return ((Language)language).getCode();
    }
}
