package si.quasara.blagajna.device;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import si.quasara.common.draftprint.DraftPrintUtils;

/**
 * The cash drawer on an ESC/POS draft printer, as the POS's "Open drawer" button opens it.
 */
public class CashDrawerTest {

	@Test
	public void theDrawerOpensThroughAnEscPosPrinter() throws Exception {
		File printer = File.createTempFile("drawer", ".txt");
		printer.deleteOnExit();

		DraftPrintUtils.openDrawer(printer.getPath() + ":epson_tm");

		// ESC p 0 with pulses of 25 and 250 (0xFA) times 2 ms.
		assertArrayEquals(new byte[] {27, 112, 0, 25, (byte) 250}, Files.readAllBytes(printer.toPath()));
	}
}
