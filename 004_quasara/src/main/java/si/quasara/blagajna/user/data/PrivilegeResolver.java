/*
 * Strategy that decides whether a user holds a privilege. PrivilegeResolverProvider picks the
 * implementation.
 */
package si.quasara.blagajna.user.data;

public interface PrivilegeResolver {

    boolean isHeldBy(User user, Privilege privilege);
}
