/*
 * Encodes a string as a barcode, renders it as a PNG in memory, and hands the bytes to the
 * inherited setImage with the given height and alignment.
 */
package si.quasara.blagajna.order.invoice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.sourceforge.barbecue.BarcodeException;
import net.sourceforge.barbecue.BarcodeFactory;
import net.sourceforge.barbecue.BarcodeImageHandler;
import net.sourceforge.barbecue.output.OutputException;

/**
 * Builds a report section holding one Code 128 barcode with its text.
 */
public class BarcodeReportBuilder extends ImageReportBuilder {

	public static BarcodeReportBuilder newInstance() {
		return new BarcodeReportBuilder();
	}

	public BarcodeReportBuilder setBarcode(String code, int height, Alignment alignment) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ImageIO.write(BarcodeImageHandler.getImage(BarcodeFactory.createCode128(code)), "png", os);
			setImage(new ByteArrayInputStream(os.toByteArray()), height, alignment);
			return this;
		} catch (BarcodeException | OutputException | IOException e) {
			// Barcode, rendering and I/O failures are rethrown unchecked, so setBarcode can return
			// this for chaining without a throws clause.
			throw new RuntimeException(e);
		}
	}
}
