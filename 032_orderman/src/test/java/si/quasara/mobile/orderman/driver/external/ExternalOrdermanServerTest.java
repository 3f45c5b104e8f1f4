/*
 * Runs ExternalOrdermanServer with a copied driver script and a temporary file as its device.
 * Lines appended to that file are read back as commands, and sent telegrams show up in a sibling
 * file with a .sent suffix. Configuration is loaded globally before each server is built, and the
 * constructor already reports a status code, so status can be checked before start.
 */
package si.quasara.mobile.orderman.driver.external;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import si.quasara.blagajna.common.Configuration;
import si.quasara.mobile.orderman.command.output.OutputCommand;
import si.quasara.mobile.orderman.command.output.OutputCommandType;

public class ExternalOrdermanServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serverStartsDriverAndExchangesTelegrams() throws Exception {
        File device = folder.newFile("device");
        loadConf(copyDriver(), device, "19200");
        ExternalOrdermanServer server = new ExternalOrdermanServer();
        assertEquals(0, server.getStatus().statusCode);
        server.start();
        try {
            // Gives the driver process time to start before input is appended to the device file.
            Thread.sleep(500);
            Files.write(device.toPath(), "receivedtele 3 21 00FE02\n".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
            assertEquals("receivedtele 3 21 00FE02", server.readCommand());
            server.sendCommand(new OutputCommand(3, OutputCommandType.ASCII_SCREEN_INSTR), "4142");
            File sent = new File(device.getPath() + ".sent");
            // Polls up to 50 times at 100 ms, about 5 seconds in all, until the driver has written
            // something.
            for (int i = 0; i < 50 && sent.length() == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals("sendtele 3 10 4142\n", new String(Files.readAllBytes(sent.toPath()), StandardCharsets.US_ASCII));
        } finally {
            // Ends the driver process even when an assertion above fails.
            server.driver.destroy();
        }
    }

    @Test
    public void wrongSettingsLeaveTheServerWithAnErrorStatus() throws Exception {
        File device = folder.newFile("device");
        // Each constructor reads the configuration loaded just before it, so each of the two
        // checks needs its own load call.
        loadConf(null, device, "19200");
        assertEquals(-1, new ExternalOrdermanServer().getStatus().statusCode);
        loadConf(copyDriver(), device, "9600");
        assertEquals(-7, new ExternalOrdermanServer().getStatus().statusCode);
    }

    private File copyDriver() throws IOException {
        File driver = new File(folder.newFolder(), "orderman-driver.sh");
        // The relative path depends on the working directory the tests run in.
        Files.copy(new File("../stubs/orderman/orderman-driver.sh").toPath(), driver.toPath());
        driver.setExecutable(true);
        return driver;
    }

    private void loadConf(File driver, File device, String baudRate) throws IOException {
        File conf = folder.newFile();
        try (FileWriter writer = new FileWriter(conf)) {
            if (driver != null) {
                writer.write("orderman.driverpath=" + driver.getPath() + "\n");
            }
            writer.write("orderman.device=" + device.getPath() + "\norderman.baudRate=" + baudRate + "\n");
        }
        Configuration.load(conf);
    }
}
