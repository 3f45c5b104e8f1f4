/*
 * Resolver that treats two fixed privileges as held by every user and hands all other checks to
 * the default resolver.
 */
package si.quasara.blagajna.user.data;

import java.util.HashSet;
import java.util.Set;

public class CroatianPrivilegeResolver extends DefaultPrivilegeResolver {

    private static final Set<Privilege> ALWAYS_TRUE_PRIVILEGES = new HashSet<>();

    static {
        ALWAYS_TRUE_PRIVILEGES.add(Privilege.SEE_CASH_PAYMENTS_IN_STATISTICS_IN_CASH_REGISTER);
        ALWAYS_TRUE_PRIVILEGES.add(Privilege.SET_NEGATIVE_QUANTITY_ON_ORDER_LINE);
    }


    @Override
    public boolean isHeldBy(User user, Privilege privilege) {
        // Checked before anything about the user is examined, so these two privileges pass even
        // for a user who lacks them.
        if (ALWAYS_TRUE_PRIVILEGES.contains(privilege))
            return true;
        return super.isHeldBy(user, privilege);
    }
}
