package si.quasara.common.draftprint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The model that a configured draft printer gets, as DraftPrint takes it for the width of a receipt.
 */
public class DraftPrinterModelTest {

	@Test
	public void aModelNameIsNotTakenForAShorterOneItStartsWith() {
		DraftPrinterModel model = DraftPrinterModel.getPrinterModel("/dev/usb/lp0:epson_tm_t20");

		assertEquals("epson_tm_t20", model.getName());
		assertEquals(48, model.getPageWidth());
	}
}
