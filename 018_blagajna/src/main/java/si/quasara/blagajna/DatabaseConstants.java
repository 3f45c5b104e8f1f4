package si.quasara.blagajna;

/**
 * Login of the replication daemons and tools to the program's PostgreSQL databases: the program's
 * database user, unless the system properties database.username and database.password name
 * another.
 */
public class DatabaseConstants {

    public static String getUsername() {
        return System.getProperty("database.username", "advantik");
    }

    public static String getPassword() {
        return System.getProperty("database.password", "DATABASE_PASSWORD_PLACEHOLDER");
    }
}
