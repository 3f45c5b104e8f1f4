package si.quasara.blagajna.attachment.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.twain.TwainScanForm;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.scanner.ScannedImage;

/**
 * Scans pages one scan after another and joins them into one PDF. OK and Cancel are fired to the
 * listeners with the JOkCancel action commands.
 */
public class ScannerForm extends JPanel {

	private final List<ScannedImage> scannedImages = new ArrayList<>();
	private final MgLabel pagesLabel = new MgLabel();

	public ScannerForm() {
		super(new BorderLayout(5, 5));
		TwainScanForm twainScanForm = new TwainScanForm();
		twainScanForm.addScanListener(new ScanListener() {
			@Override
			public void imagesScanned(List<ScannedImage> images) {
				scannedImages.addAll(images);
				updatePagesLabel();
			}
		});
		add(twainScanForm, BorderLayout.NORTH);
		add(pagesLabel, BorderLayout.CENTER);
		JOkCancel okCancel = new JOkCancel();
		okCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fireActionPerformed(e.getActionCommand());
			}
		});
		add(okCancel, BorderLayout.SOUTH);
		updatePagesLabel();
	}

	private void updatePagesLabel() {
		pagesLabel.setText(I18n.i18n("ScannerForm.ScannedPages", "Scanned pages: {0}", scannedImages.size()));
	}

	/**
	 * Null when nothing was scanned.
	 */
	public File createPdf() {
		return scannedImages.isEmpty() ? null : PDFBuilder.createPdf(scannedImages);
	}

	/**
	 * Scans from the remembered source without showing a form. Null when the scan was cancelled
	 * or gave no page.
	 */
	public static File doQuickScan() {
		List<ScannedImage> images = TwainScanForm.doQuickScan();
		return images == null || images.isEmpty() ? null : PDFBuilder.createPdf(images);
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}
}
