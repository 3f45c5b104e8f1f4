/*
 * Builds SQL statement strings that grant or revoke privileges for roles and users, with the
 * numeric ids concatenated straight into the text. Callers execute the returned strings
 * themselves, so nothing here touches a database.
 */
package si.quasara.blagajna.common.util.schema;

public class SchemaHelper {

	/* Representative SQL expressions etc. for use in schema upgrades */

    public static String addPrivilegeToRoleSql(
            int privilegeId, long roleId) {

        return "INSERT INTO role_privileges (role_id, privilege_id) VALUES (" +
                roleId + ", " +
                privilegeId + ")";
    }

    public static String addPrivilegeToAllRolesSql(int privilegeId) {

        // EXCEPT removes every pair already present in role_privileges, so each role gets the
        // privilege once and running the statement again inserts nothing.
        return "INSERT INTO role_privileges (role_id, privilege_id) " +
                "SELECT id, " + privilegeId + " FROM roles " +
                "EXCEPT SELECT role_id, privilege_id FROM role_privileges ";
    }

    public static String removePrivilegeFromAllRolesSql(int privilegeId) {

        return "DELETE FROM role_privileges WHERE " +
                "privilege_id = " + privilegeId;
    }

    public static String removePrivilegeFromAllUsersSql(int privilegeId) {

        return "DELETE FROM user_privileges WHERE " +
                "privilege_id = " + privilegeId;
    }

	public static String addPrivilegeToRolesWithPrivilegeSql(int newPrivilegeId, int existingPrivilegeId) {
        // Copies a privilege: every role holding existingPrivilegeId gains newPrivilegeId, and the
        // NOT EXISTS guard skips roles that already have it, so reruns insert nothing.
        return "INSERT INTO role_privileges (role_id, privilege_id)" +
            " SELECT id, "+newPrivilegeId+" FROM roles" +
            " WHERE EXISTS (SELECT 1 FROM role_privileges WHERE role_id = roles.id AND privilege_id = "+existingPrivilegeId+") AND NOT EXISTS (SELECT 1 FROM role_privileges WHERE role_id = roles.id AND privilege_id = "+newPrivilegeId+")";
	}

	public static String addPrivilegeToUsersWithPrivilegeSql(int newPrivilegeId, int existingPrivilegeId) {
		// Same copy for user_privileges, with candidate user ids taken from party_roles.id.
		return "INSERT INTO user_privileges (user_id, privilege_id)" +
				" SELECT id, "+newPrivilegeId+" FROM party_roles" +
				" WHERE EXISTS (SELECT 1 FROM user_privileges WHERE user_id = party_roles.id AND privilege_id = "+existingPrivilegeId+") AND NOT EXISTS (SELECT 1 FROM user_privileges WHERE user_id = party_roles.id AND privilege_id = "+newPrivilegeId+")";

	}
}
