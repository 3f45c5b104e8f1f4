/*
 * Combines several privileges into one that a user holds either when all of them are held or when
 * any one is. The static factories return a private subclass whose isHeldBy walks the shared set
 * of included privileges. Duplicate arguments collapse because the privileges are kept in a set.
 */
package si.quasara.blagajna.user.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CompositePrivilege extends Privilege {

    private Set<Privilege> privileges;


    protected CompositePrivilege(Privilege... privilege) {
        // An empty argument list gives an empty set, which changes the result of both subclasses'
        // checks.
        privileges = new HashSet<>(Arrays.asList(privilege));
    }


    protected Set<Privilege> getIncludedPrivileges() {
        return privileges;
    }


    public static CompositePrivilege all(Privilege... privilege) {
        return new CompositePrivilegeAll(privilege);
    }

    public static CompositePrivilege any(Privilege... privilege) {
        return new CompositePrivilegeAny(privilege);
    }


    private static class CompositePrivilegeAny extends CompositePrivilege {
        CompositePrivilegeAny(Privilege... privilege) {
            super(privilege);
        }

        /**
         * Stops at the first held privilege. With no included privileges it returns false.
         */
        @Override
        boolean isHeldBy(User user) {
            for (Privilege includedPrivilege : getIncludedPrivileges()) {
                if (includedPrivilege.isHeldBy(user))
                    return true;
            }
            return false;
        }
    }


    private static class CompositePrivilegeAll extends CompositePrivilege {
        CompositePrivilegeAll(Privilege... privilege) {
            super(privilege);
        }

        /**
         * Stops at the first privilege that is not held. With no included privileges it returns
         * true.
         */
        @Override
        boolean isHeldBy(User user) {
            for (Privilege includedPrivilege : getIncludedPrivileges()) {
                if (!includedPrivilege.isHeldBy(user))
                    return false;
            }
            return true;
        }
    }
}
