/*
 * Builds a successful Adyen RefundResult, converts it to a slip, and prints that slip after
 * receipt issue on a POS printer that writes to a temporary file. The file is then read back and
 * must contain the reversal marker and part of the transaction id.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.adyen.terminal.Status;
import si.quasara.adyen.terminal.transaction.RefundResult;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.PosTerminalSlipPrinter;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.testsupport.ProgramDatabase;

/**
 * The slip of a card payment that the Adyen terminal reversed, printed on the POS printer after the
 * credit note, as the payment task prints it.
 */
public class AdyenRefundSlipTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramDatabase.start("t_adyenslip_" + System.currentTimeMillis());
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void theReversalSlipPrints() throws Exception {
		// The temporary file acts as the printer. The ":ascii" suffix is part of the printer
		// setting given to the workstation.
		File printer = File.createTempFile("slip", ".txt");
		printer.deleteOnExit();
		RefundResult refund = new RefundResult();
		refund.setStatus(Status.OK);
		// The raw additional response is the key=value text the converter receives from the
		// terminal.
		refund.setRawAdditionalResponse("paymentMethod=mc&posAuthAmountValue=500");
		refund.setPoiTransactionId("1.2345");
		refund.setPoiTransactionDate(new Date());

		// Both the printer setting and the printing run on the event thread.
		ProgramDatabase.onEventThread(() -> {
			Workstation.currentWorkstation().setPosPrinter(printer.getPath() + ":ascii");
			new PosTerminalSlipPrinter().printAfterReceiptIssued(new AdyenRefundSlipConverter().toSlip(refund));
		});

		// The slip is read back as ISO-8859-1 bytes.
		String slip = new String(Files.readAllBytes(printer.toPath()), StandardCharsets.ISO_8859_1);
		// "2345" is the part of the POI transaction id "1.2345" after the dot.
		assertTrue(slip, slip.contains("STORNO") && slip.contains("2345"));
	}
}
