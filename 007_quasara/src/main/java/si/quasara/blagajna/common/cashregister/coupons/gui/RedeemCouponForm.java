/*
 * A coupon-redemption panel that collects a code, typed through an on-screen number pad or filled
 * in by a barcode scan, and hands it to a RedeemCouponCallback when OK is pressed. The constructor
 * builds the widgets, links the number pad to the text field and passes the grid panel to an
 * OkCancelPanel. addNotify and removeNotify tie the scanner listener to the time the form is
 * displayable. Either button ends by firing a "Close" action event to listeners registered on the
 * form itself.
 */
package si.quasara.blagajna.common.cashregister.coupons.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.common.UserException;
import si.quasara.common.gui.keyboard.NumPadPanel;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.util.StringUtils;

public class RedeemCouponForm extends JPanel implements ActionComponent {

	/**
	 * Receives the entered code only after it has been checked to be non-empty.
	 */
	public interface RedeemCouponCallback {
		public void redeem(String couponCode);
	}

	private JPanel mainPanel;
	private MgTextField codeTextField;
	private NumPadPanel numPadPanel;

	/**
	 * Overwrites whatever was typed with the scanned barcode and marks the event consumed.
	 */
	private BarcodeScannerListener barcodeScannerListener = new BarcodeScannerListener() {

		@Override
		public void barcodeScanned(BarcodeScannedEvent event) {
			codeTextField.setText(event.getBarcode());
			event.consume();
		}

		@Override
		public Integer getPriority() {
			return 0;
		}
	};

	public RedeemCouponForm(final RedeemCouponCallback callback) {
		super(new BorderLayout());
		// Must run before the next lines, which use codeTextField, numPadPanel and mainPanel;
		// until it runs those fields are null.
		$$$setupUI$$$();
		numPadPanel.setTargetComponent(codeTextField);
		// mainPanel is handed to OkCancelPanel and is never added to this form directly; only
		// okCancelPanel is.
		OkCancelPanel okCancelPanel = new OkCancelPanel(mainPanel);
		okCancelPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Any command other than "OK" skips redemption and only closes. An empty or null
				// code throws UserException before "Close" fires, so the form stays open;
				// otherwise redeem runs first and then "Close" fires.
				if ("OK".equals(e.getActionCommand())) {
					String couponCode = codeTextField.getText();
					if (StringUtils.isEmptyOrNull(couponCode)) {
						throw new UserException(I18n.i18n("RedeemCouponForm.EmptyCodeSelected", "Please enter or scan coupon code."));
					}
					callback.redeem(couponCode);
				}
				fireActionPerformed("Close");
			}
		});
		add(okCancelPanel);
		codeTextField.requestFocus();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Paired with removeNotify so the scanner feeds this field only while the form is in a
		// displayable hierarchy, and the listener is dropped when the form is taken down.
		BarcodeScanner.getInstance().addBarcodeScannerListener(barcodeScannerListener);
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		BarcodeScanner.getInstance().removeBarcodeScannerListener(barcodeScannerListener);
	}

	@Override
	public void addActionListener(ActionListener actionListener) {
		// Uses the listenerList inherited from JComponent, the same list fireActionPerformed
		// reads.
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		// Each registered listener is called synchronously with one shared event whose source is
		// this form.
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// Three rows in one column: caption label, code field and number pad.
		mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Koda kupona:");
		mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		codeTextField = new MgTextField();
		codeTextField.setHorizontalAlignment(0);
		// Alignment 0 is SwingConstants.CENTER, so the code is centred; the field grows
		// horizontally and has a preferred width of 150 pixels.
		mainPanel.add(codeTextField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(150, -1), null, 0, false));
		numPadPanel = new NumPadPanel();
		mainPanel.add(numPadPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}
