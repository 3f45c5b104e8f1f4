/*
 * Shows a party's stored photo and lets the user replace it with a freshly scanned image.
 * updateForm loads the party's photo attachment into the image panel and clears any pending scan.
 * The scan listener keeps the first scanned image in scannedImage and displays it. updateData
 * later writes that pending image as a PNG temp file and hands it to the party as its photo.
 * Because scannedImage is set only by a scan and reset by updateForm, updateData changes the party
 * only when a scan happened after the last load.
 */
package si.quasara.blagajna.party.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

import si.quasara.blagajna.attachment.data.Attachment;
import si.quasara.blagajna.attachment.gui.ScanListener;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.twain.TwainScanForm;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.ImagePanel;
import si.quasara.common.scanner.ScannedImage;
import si.quasara.common.util.ImageUtils;

public class PersonPhotoForm extends JPanel {

	private static final int IMAGE_WIDTH = 300;
	private static final int IMAGE_HEIGHT = 300;

	private ImagePanel imagePanel;
	private TwainScanForm twainScanForm;
	/**
	 * Image from the latest scan not yet written to a party; null tells updateData there is
	 * nothing to save.
	 */
	private ScannedImage scannedImage;

	public PersonPhotoForm() {
		super(new BorderLayout(5, 5));

		twainScanForm = new TwainScanForm();
		twainScanForm.addScanListener(new MyScanListener());
		twainScanForm.setScanButtonI18n(I18n.widgetI18n("PersonPhotoForm.ScanButton", "Take picture"));
		add(twainScanForm, BorderLayout.NORTH);

		// Starts with no image on a black background; setImage replaces the image later.
		imagePanel = new ImagePanel(null, Color.BLACK);
		imagePanel.setMinimumSize(new Dimension(200, 150));
		imagePanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		add(imagePanel, BorderLayout.CENTER);
	}

	public String getTitle() {
		return I18n.i18n("PersonPhotoForm.Title", "Photo");
	}

	public void updateForm(Party party) {
		Attachment photoAttachment = party == null ? null : party.getPhotoAttachment();
		// Drops any pending scan, so an image scanned while another party was loaded is not saved
		// into this one.
		scannedImage = null;
		if (photoAttachment == null) {
			setImage(null);
		} else {
			setImage(getImageFrom(photoAttachment));
		}
	}

	public void updateData(Party party) {
		// With no new scan, the party's existing photo attachment is left as it is.
		if (scannedImage == null) {
			return;
		}
		try {
			// The scanned image is converted to a RenderedImage for ImageIO.write and stored as
			// PNG, and the party receives that file; an IOException is rethrown unchecked.
			File imageFile = File.createTempFile("scanned", ".png");
			RenderedImage renderedImage = ImageUtils.getRenderedImage(scannedImage.getImage());
			ImageIO.write(renderedImage, "png", imageFile);
			party.setPhotoAttachment(imageFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private Image getImageFrom(Attachment photoAttachment) {
		try {
			// The attachment is copied to a temp file only to load the image, and the finally
			// block deletes the file whether loading succeeds or throws.
			File file = photoAttachment.saveToTempFile();
			try {
				return ImageUtils.getImage(file);
			} finally {
				file.delete();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private class MyScanListener implements ScanListener {

		@Override
		public void imagesScanned(List<ScannedImage> scannedImages) {
			// An empty scan result keeps both the displayed image and any pending scan.
			if (scannedImages.isEmpty()) {
				return;
			}
			// With two or more images the user is told only the first is used, and the rest are
			// dropped.
			if (scannedImages.size() > 1) {
				MgOptionPane.showMessageDialog(PersonPhotoForm.this, I18n.i18n("PersonPhotoForm.MoreThanOneImageScanned.Message", "Only the first photo will be used."),
					I18n.i18n("PersonPhotoForm.MoreThanOneImageScanned.Title", "Multiple photos acquired"),
					MgOptionPane.MessageType.INFORMATION_MESSAGE);
			}
			scannedImage = scannedImages.iterator().next();
			setImage(scannedImage.getImage());
		}

	}

	private void setImage(Image image) {
		imagePanel.setBackgroundImage(image);
	}

}
