/*
 * Turns a list of scanned images into a temporary PDF file with one page per image and no margins.
 * Each page is sized to its image's physical size at that image's own DPI. createPdf writes
 * through iText's Document and PdfWriter, and getPageSize converts pixels to points. If writing
 * fails, closeQuietly releases the document and stream before the error is rethrown unchecked.
 */
package si.quasara.blagajna.attachment.gui;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import si.quasara.common.scanner.ScannedImage;

public class PDFBuilder {

	public static File createPdf(List<ScannedImage> scannerImages) {
		Document doc = null;
		FileOutputStream out = null;
		try {
			// The file is created in the temporary directory and returned to the caller; it is not
			// deleted here.
			File file = File.createTempFile("scanned", ".pdf");

			// The first image is read ahead to size the first page, so the list must hold at least
			// one image; an empty list makes get(0) throw an uncaught IndexOutOfBoundsException.
			ScannedImage nextScannedImage = scannerImages.get(0);
			Image nextImage = nextScannedImage.getImage();

			doc = new Document(getPageSize(nextImage, nextScannedImage.getDpi()), 0, 0, 0, 0);
			out = new FileOutputStream(file);
			PdfWriter writer = PdfWriter.getInstance(doc, new BufferedOutputStream(out));
			writer.setFullCompression();

			doc.open();
			for(int i = 0; i < scannerImages.size(); i++) {

				ScannedImage scannedImage = nextScannedImage;
				Image image = nextImage;
				float dpi = scannedImage.getDpi();

				int bitsPerPixel = scannedImage.getBitsPerPixel();

				// The page size must be set before the current page is added, so it applies to the following page
				if(i + 1 < scannerImages.size()) {
					nextScannedImage = scannerImages.get(i + 1);
					nextImage = nextScannedImage.getImage();
					doc.setPageSize(getPageSize(nextImage, nextScannedImage.getDpi()));
				}

				// A 1-bit-per-pixel image is encoded as black and white.
				com.lowagie.text.Image img = com.lowagie.text.Image.getInstance(image, null, bitsPerPixel == 1);
				img.setDpi((int) dpi, (int) dpi);
				// At 300 dpi the scale is 72/300*100 = 24%, so a 2550 px wide image renders 612
				// points wide, matching the page width from getPageSize.
				img.scalePercent((72f/dpi)*100f);

				doc.add(img);
			}

			doc.close();
			return file;

		} catch(IOException | DocumentException ex) {
			closeQuietly(doc, out);
			throw new RuntimeException(ex);
		}
	}

	private static void closeQuietly(Document doc, FileOutputStream out) {
		try {
			if(doc != null && doc.isOpen()) {
				doc.close();
			}
		} catch(RuntimeException ex) {
			// ignored, the original exception is rethrown
		}
		if(out != null) {
			try {
				out.close();
			} catch(IOException ex) {
				// ignored, the original exception is rethrown
			}
		}
	}

	private static Rectangle getPageSize(Image image, float dpi) {
		int widthPx = image.getWidth(null);
		int heightPx = image.getHeight(null);

		// For example, 2480 px at 300 dpi gives 8.27 inches, which becomes 595 points.
		float widthInches = (float) widthPx / dpi;
		float heightInches = (float) heightPx / dpi;

		// The int cast truncates, so a page can be up to one point smaller than its scaled image.
		int widthPoints = (int) (widthInches * 72);
		int heightPoints = (int) (heightInches * 72);

		return new Rectangle(0, 0, widthPoints, heightPoints);
	}
}
