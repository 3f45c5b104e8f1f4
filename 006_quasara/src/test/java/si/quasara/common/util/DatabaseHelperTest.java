/*
 * Runs backupDatabase against a PostgreSQL server on the local default port, writing into a fresh
 * temporary directory. It checks that the returned file has the expected name prefix and is not
 * empty.
 */
package si.quasara.common.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DatabaseHelperTest {

    @Test
    public void backupWritesAPgDumpOfTheDatabase() throws Exception {
        DatabaseHelper helper = new DatabaseHelper("jdbc:postgresql://127.0.0.1:5432/postgres",
                "org.postgresql.Driver", "postgres", "");
        File dir = Files.createTempDirectory("backup").toFile();
        File backup = helper.backupDatabase("", dir.getPath(), "127.0.0.1", 5432, "postgres");
        assertTrue(backup.getName().startsWith("advantik_backup_postgres_"));
        assertTrue(backup.length() > 0);
    }
}
