package si.quasara.blagajna.device.buzzer;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The buzzer on an ESC/POS draft printer, as a preparation printer with a buzzer attached sounds it.
 */
public class BuzzerTest {

	@Test
	public void theBuzzerSoundsThroughAnEscPosPrinter() throws Exception {
		File printer = File.createTempFile("buzzer", ".txt");
		printer.deleteOnExit();

		BuzzerUtils.soundBuzzer(printer.getPath() + ":epson_tm");

		// ESC p 0, a pulse of 255 (0xFF) times 2 ms on the drawer kick-out connector.
		assertArrayEquals(new byte[] {27, 112, 0, (byte) 255, (byte) 255}, Files.readAllBytes(printer.toPath()));
	}
}
