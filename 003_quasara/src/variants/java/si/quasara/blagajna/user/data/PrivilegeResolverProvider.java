/*
 * Supplies the privilege resolver, building a new DefaultPrivilegeResolver on every call.
 */
package si.quasara.blagajna.user.data;

class PrivilegeResolverProvider {

    static PrivilegeResolver getInstance() {
        return new DefaultPrivilegeResolver();
    }
}
