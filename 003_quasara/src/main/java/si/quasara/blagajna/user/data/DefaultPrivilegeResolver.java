package si.quasara.blagajna.user.data;

/**
 * A user holds the privileges of the roles given to it.
 */
public class DefaultPrivilegeResolver implements PrivilegeResolver {

    @Override
    public boolean isHeldBy(User user, Privilege privilege) {
        return user.getPrivileges().contains(privilege);
    }
}
