/*
 * Builds SQL insert statements as strings that grant a privilege to roles or users; nothing is run
 * here. The ids are concatenated straight into the text, and the bulk forms skip pairs that
 * already exist.
 */
package si.quasara.blagajna.common.util.schema;

public class SchemaHelper {
    public static String addPrivilegeToRoleSql(final int privilegeId, final long roleId) {
        return "INSERT INTO role_privileges (role_id, privilege_id) VALUES (" + roleId + ", " + privilegeId + ")";
    }

    /**
     * Pairs every role id with the privilege and removes pairs already in role_privileges through
     * EXCEPT. Example: roles 1 and 2 with (2, 7) present insert only (1, 7).
     */
    public static String addPrivilegeToAllRolesSql(final int privilegeId) {
        return "INSERT INTO role_privileges (role_id, privilege_id) " +
                "SELECT id, " + privilegeId + " " +
                "FROM roles EXCEPT " +
                "SELECT role_id, privilege_id " +
                "FROM role_privileges ";
    }

    /**
     * Grants the new privilege to each role holding the existing one, unless it already has the
     * new one.
     */
    public static String addPrivilegeToRolesWithPrivilegeSql(final int newPrivilegeId, final int existingPrivilegeId) {
        return "INSERT INTO role_privileges (role_id, privilege_id) " +
                "SELECT id, " + newPrivilegeId + " " +
                "FROM roles " +
                "WHERE EXISTS (SELECT 1 FROM role_privileges WHERE role_id = roles.id AND privilege_id = " + existingPrivilegeId + ") " +
                "AND NOT EXISTS (SELECT 1 FROM role_privileges WHERE role_id = roles.id AND privilege_id = " + newPrivilegeId + ")";
    }

    /**
     * Works like the role variant but on user_privileges, taking user ids from party_roles.
     */
    public static String addPrivilegeToUsersWithPrivilegeSql(final int newPrivilegeId, final int existingPrivilegeId) {
        return "INSERT INTO user_privileges (user_id, privilege_id) " +
                "SELECT id, " + newPrivilegeId + " " +
                "FROM party_roles " +
                "WHERE EXISTS (SELECT 1 FROM user_privileges WHERE user_id = party_roles.id AND privilege_id = " + existingPrivilegeId + ") " +
                "AND NOT EXISTS (SELECT 1 FROM user_privileges WHERE user_id = party_roles.id AND privilege_id = " + newPrivilegeId + ")";
    }
}
