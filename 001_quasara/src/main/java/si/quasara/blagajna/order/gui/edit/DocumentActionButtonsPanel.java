package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform.PaymentPlatformMgInternalService;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.SlipPrinter;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.SlipPrinterFactory;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;

public class DocumentActionButtonsPanel extends JPanel {
	private MgButton printButton;
	private JPanel mainPanel;
	private MgButton printPreviewButton;
	private MgButton exportButton;
	private MgButton sendToButton;
	private MgButton eDocumentButton;
	private MgButton showSlipButton;
	private MgButton adyenPaymentButton;

	private ForwardingActionListener forwardingActionListener = new ForwardingActionListener(this);
	private EDocumentDisabledActionListener eDocumentDisabledActionListener = new EDocumentDisabledActionListener();
	private EDocumentButtonTextProvider eDocumentButtonTextProvider;
	private ActionListener slipActionListener;


	public DocumentActionButtonsPanel() {
		this(new DefaultEDocumentButtonTextProvider());
	}

	public DocumentActionButtonsPanel(EDocumentButtonTextProvider eDocumentButtonTextProvider) {
		super(new BorderLayout());
		$$$setupUI$$$();
		add(mainPanel);

		this.eDocumentButtonTextProvider = eDocumentButtonTextProvider;
		printButton.addActionListener(forwardingActionListener);
		printPreviewButton.addActionListener(forwardingActionListener);
		exportButton.addActionListener(forwardingActionListener);
		sendToButton.addActionListener(forwardingActionListener);
		eDocumentButton.addActionListener(forwardingActionListener);
		adyenPaymentButton.addActionListener(forwardingActionListener);

		registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fireActionPerformed("PrintImmediately");
			}
		}, KeyStroke.getKeyStroke("control P"), JComponent.WHEN_IN_FOCUSED_WINDOW);

		updateButtons(false, false, false, false);
		showSlipButton.setEnabled(false);

		adyenPaymentButton.setVisible(PaymentPlatformMgInternalService.isEnabledAndConfigured());
	}


	public void updateButtons(boolean enabled, boolean isEDocumentPossible, boolean isEDocumentEnabled, boolean isAdyenFundTransferEnabled) {
		printButton.setEnabled(enabled);
		printPreviewButton.setEnabled(enabled);
		exportButton.setEnabled(enabled);
		sendToButton.setEnabled(enabled);
		adyenPaymentButton.setEnabled(enabled);

		updateEDocumentButton(enabled, isEDocumentPossible, isEDocumentEnabled);
		updateAdyenFundTransferButton(enabled, isAdyenFundTransferEnabled);
	}


	private void updateEDocumentButton(boolean enabled, boolean isEDocumentPossible, boolean isEDocumentEnabled) {
		eDocumentButton.setVisible(isEDocumentPossible);
		eDocumentButton.setEnabled(enabled);

		eDocumentButton.setZz_i18n(eDocumentButtonTextProvider.getTextI18nKey(isEDocumentEnabled));
		eDocumentButton.removeActionListener(forwardingActionListener);
		eDocumentButton.removeActionListener(eDocumentDisabledActionListener);
		eDocumentButton.addActionListener(isEDocumentEnabled ? forwardingActionListener : eDocumentDisabledActionListener);
	}


	private void updateAdyenFundTransferButton(boolean enabled, boolean isAdyenFundTransferEnabled) {
		adyenPaymentButton.setVisible(isAdyenFundTransferEnabled);
		adyenPaymentButton.setEnabled(enabled);
	}



	public MgButton getPrintButton() {
		return printButton;
	}

	public MgButton getPrintPreviewButton() {
		return printPreviewButton;
	}


	public MgButton getExportButton() {
		return exportButton;
	}


	public MgButton getSendToButton() {
		return sendToButton;
	}

	public MgButton getEDocumentButton() {
		return eDocumentButton;
	}

	public MgButton getAdyenPaymentButton() {
		return adyenPaymentButton;
	}





	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}


	/**
	 * Notifies all registered action listeners with an event carrying the given action command.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		// Guaranteed to return a non-null array
		ActionListener[] listeners = listenerList.getListeners(ActionListener.class);
		for (ActionListener actionListener : listeners) {
			actionListener.actionPerformed(actionEvent);
		}
	}


	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), 3, -1));
		mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		printButton = new MgButton();
		printButton.setActionCommand("Print");
		printButton.setIcon(new ImageIcon(getClass().getResource("/icons16/Print_16x16.png")));
		printButton.setText("Print...");
		printButton.setMnemonic('P');
		printButton.setDisplayedMnemonicIndex(0);
		printButton.setZz_i18n("MultiDocumentEventForm.PrintButton");
		panel1.add(printButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		exportButton = new MgButton();
		exportButton.setActionCommand("Export");
		exportButton.setIcon(new ImageIcon(getClass().getResource("/icons16/Download_16x16.png")));
		exportButton.setText("Export...");
		exportButton.setZz_i18n("MultiDocumentEventForm.ExportButton");
		panel1.add(exportButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		printPreviewButton = new MgButton();
		printPreviewButton.setActionCommand("PrintPreview");
		printPreviewButton.setIcon(new ImageIcon(getClass().getResource("/icons16/Preview_16x16.png")));
		printPreviewButton.setText("Print preview");
		printPreviewButton.setZz_i18n("MultiDocumentEventForm.PrintPreviewButton");
		panel1.add(printPreviewButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		sendToButton = new MgButton();
		sendToButton.setActionCommand("SendTo");
		sendToButton.setIcon(new ImageIcon(getClass().getResource("/icons16/Mail_16x16.png")));
		sendToButton.setText("Send to...");
		sendToButton.setZz_i18n("MultiDocumentEventForm.SendToButton");
		panel1.add(sendToButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final Spacer spacer1 = new Spacer();
		mainPanel.add(spacer1, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
		eDocumentButton = new MgButton();
		eDocumentButton.setActionCommand("eInvoice");
		eDocumentButton.setEnabled(true);
		eDocumentButton.setText("eInvoice...");
		eDocumentButton.setZz_i18n("MultiDocumentEventForm.EInvoiceButton");
		mainPanel.add(eDocumentButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showSlipButton = new MgButton();
		showSlipButton.setActionCommand("showPosSlip");
		showSlipButton.setEnabled(true);
		showSlipButton.setText("Show SLIP");
		showSlipButton.setZz_i18n("MultiDocumentEventForm.ShowSlipButton");
		mainPanel.add(showSlipButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
			false));
		adyenPaymentButton = new MgButton();
		adyenPaymentButton.setActionCommand("adyenPayment");
		adyenPaymentButton.setEnabled(true);
		adyenPaymentButton.setPrivilegeConstant("ADYEN_FUND_TRANSFERS");
		adyenPaymentButton.setText("Adyen");
		adyenPaymentButton.setZz_i18n("MultiDocumentEventForm.AdyenPaymentButton");
		mainPanel.add(adyenPaymentButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}


	public void handleElectronicPaymentSlip(final AcceptedPayment paymentWithSlip) {
		showSlipButton.setEnabled(paymentWithSlip != null);
		showSlipButton.removeActionListener(slipActionListener);
		slipActionListener = null;
		if (paymentWithSlip != null) {
			slipActionListener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					PaymentPluginMethod pluginMethod = PaymentPluginMethod.findCode(paymentWithSlip.getPaymentMethod().getCode());
					SlipPrinter slipPrinter = SlipPrinterFactory.getInstance().getSlipPrinter(pluginMethod, true);
					slipPrinter.print(paymentWithSlip.getSlip());
				}
			};
			showSlipButton.addActionListener(slipActionListener);
		}
	}


	private class EDocumentDisabledActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			MgOptionPane.showMessageDialog(DocumentActionButtonsPanel.this, I18n.i18n(eDocumentButtonTextProvider.getInfoMessageI18nKey()));
		}
	}


}
