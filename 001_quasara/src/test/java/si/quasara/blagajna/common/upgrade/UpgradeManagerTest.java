package si.quasara.blagajna.common.upgrade;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import si.quasara.blagajna.proxy.ServiceTestProgram;

/**
 * The command-line upgrade, started with the program's settings (-conf): it reads the database and gets as
 * far as the download server, which is not reachable from here.
 */
public class UpgradeManagerTest {

    @After
    public void dropDatabase() throws Exception {
        ServiceTestProgram.stop();
    }

    @Test
    public void commandLineUpgradeReadsTheSettingsAndAsksTheDownloadServer() throws Exception {
        File conf = ServiceTestProgram.createDatabase("upgrade");
        // Asked for help, it only shows the usage.
        UpgradeManager.main(new String[] { "--help" });
        try {
            UpgradeManager.main(new String[] { "-conf", conf.getPath() });
            fail("The download server answered");
        } catch (UpgradeManagerException e) {
            assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().startsWith("Could not check for new updates"));
        }
    }
}
