package si.quasara.common.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * File > Backup database: pg_dump writes the backup into the chosen folder.
 */
public class DatabaseHelperTest {

    @Test
    public void backupWritesADumpWithThisMachinesPgDump() throws Exception {
        File folder = Files.createTempDirectory("backup").toFile();
        DatabaseHelper helper = new DatabaseHelper("jdbc:postgresql://127.0.0.1:5432/postgres", "org.postgresql.Driver", "postgres", "");
        File backup = helper.backupDatabase("", folder.getPath(), "127.0.0.1", 5432, "postgres");
        assertTrue(backup.length() > 0);
    }
}
