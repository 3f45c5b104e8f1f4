package si.quasara.roomster.model.device.casi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gnu.io.NoSuchPortException;

import org.junit.Test;

/**
 * Roomster's bus opens its port through the serial library's native part: a port that no device
 * holds is answered by the library, not by a missing native library.
 */
public class RS485BusTest {

    @Test
    public void portWithNoDeviceIsAnsweredByTheSerialLibrary() {
        try {
            new RS485Bus("/dev/ttyNoBus0");
            fail("The port opened");
        } catch (RuntimeException e) {
            assertEquals("Cannot open COM port /dev/ttyNoBus0", e.getMessage());
            assertTrue(e.getCause() instanceof NoSuchPortException);
        }
    }
}
