package si.quasara.blagajna.common.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;

public class PrintOptionsForm extends JPanel {

	private MgComboBox printerComboBox;
	private JPanel mainPanel;
	private JOkCancel okCancel;
	private MgCheckBox headerAndFooterCheckBox;
	private MgRadioButton showOnScreenRadioButton;
	private MgRadioButton printRadioButton;
	private MgCheckBox logoCheckBox;
	private MgCheckBox signatureCheckBox;
	private MgLabel printDisplayLabel;
	private JPanel printPanel;
	private MgCheckBox deliveredReceivedByCheckBox;
	private String posPrinterItem;

	public PrintOptionsForm(Mode mode, boolean enablePrintOnPOSOption, boolean enableHeaderFooterCheckbox, boolean showSignatureCheckBox,
			boolean showDeliveredReceivedByCheckBox) {
		$$$setupUI$$$(); // Call this before below

		setLayout(new BorderLayout());
		add(mainPanel);

		if (mode == Mode.PREVIEW || mode == Mode.SEND) {
			printDisplayLabel.setVisible(false);
			printPanel.setVisible(false);
			showOnScreenRadioButton.setVisible(false);
		}

		okCancel.addActionListener(new ForwardingActionListener(this));

		printerComboBox.removeAllItems();
		for (PrintService printService : PrintServiceLookup.lookupPrintServices(null, null)) {
			printerComboBox.addItem(printService.getName());
		}

		posPrinterItem = I18n.i18n("PrintOptionsForm.POSPrinter", "POS printer");
		
		if(enablePrintOnPOSOption) {
			printerComboBox.addItem(posPrinterItem);
		}
		
		headerAndFooterCheckBox.setVisible(enableHeaderFooterCheckbox);

		logoCheckBox.setVisible(OrganizationUnitSettings.getInstance().isLogoUsedOnA4Receipt());

		PrintOptions printOptions = getDefaultPrintOptions(mode);
		
		if(enablePrintOnPOSOption && printOptions.isPos()) {
			printerComboBox.setSelectedItem(posPrinterItem);
		} else {
			printerComboBox.setSelectedItem(printOptions.getPrinter());
		}
		headerAndFooterCheckBox.setSelected(printOptions.isHeaderAndFooter());
		logoCheckBox.setSelected(printOptions.isLogo());
		if (mode == Mode.PREVIEW || printOptions.isPreview()) {
			showOnScreenRadioButton.setSelected(true);
		} else {
			printRadioButton.setSelected(true);
		}

		signatureCheckBox.setVisible(!Configuration.getProperty("signaturePath", "").isEmpty() && showSignatureCheckBox);
		signatureCheckBox.setSelected(signatureCheckBox.isVisible());

		deliveredReceivedByCheckBox.setVisible(showDeliveredReceivedByCheckBox);
		deliveredReceivedByCheckBox.setSelected(printOptions.isDeliveredReceivedByLabelVisible());
		
		printRadioButton.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				printerComboBox.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		printerComboBox.setEnabled(printRadioButton.isSelected());
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = null;
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			if (actionEvent == null) {
				actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
			}
			actionListener.actionPerformed(actionEvent);
		}
	}

	public static PrintOptions getDefaultPrintOptions(Mode mode) {
		PrintOptions printOptions = getSavedPrintOptions(mode);
		if (printOptions == null) {
			printOptions = new PrintOptions(false, false, OrganizationUnitSettings.getInstance().isLogoUsedOnA4Receipt(), false,
					Workstation.currentWorkstation().getA4Printer(), false, false);
		}
		return printOptions;
	}

	private static PrintOptions getSavedPrintOptions(Mode mode) {
		switch (mode) {
			case PRINT: {
				return User.currentUser().getInternalProperties().getPrintOptions();
			}
			case PREVIEW: {
				return User.currentUser().getInternalProperties().getPrintPreviewOptions();
			}
			case SEND: {
				return User.currentUser().getInternalProperties().getSendDocumentOptions();
			}
			default: {
				return User.currentUser().getInternalProperties().getPrintOptions();
			}
		}
	}

	private static void savePrintOptions(Mode mode, PrintOptions data) {
		switch (mode) {
			case PRINT: {
				User.currentUser().getInternalProperties().setPrintOptions(data);
				break;
			}
			case PREVIEW: {
				User.currentUser().getInternalProperties().setPrintPreviewOptions(data);
				break;
			}
			case SEND: {
				User.currentUser().getInternalProperties().setSendDocumentOptions(data);
				break;
			}
			default: {
				User.currentUser().getInternalProperties().setPrintOptions(data);
			}
		}
	}

	public PrintOptions getPrintOptions() {
		return new PrintOptions(headerAndFooterCheckBox.isSelected(), showOnScreenRadioButton.isSelected(), logoCheckBox.isSelected(),
				signatureCheckBox.isSelectedAndEnabled(), (String)printerComboBox.getSelectedItem(), printerComboBox.getSelectedItem() == posPrinterItem, deliveredReceivedByCheckBox.isSelectedAndEnabled());
	}

	public static PrintOptions showDialog(JComponent owner, Mode mode, boolean enablePrintOnPOSOption, boolean enableHeaderFooterCheckbox, boolean showSignatureCheckBox,
			boolean showDeliveredReceivedCheckBox) {
		final PrintOptions[] printOptions = new PrintOptions[] { null };
		final PrintOptionsForm printOptionsForm = new PrintOptionsForm(mode, enablePrintOnPOSOption, enableHeaderFooterCheckbox, showSignatureCheckBox, showDeliveredReceivedCheckBox);
		printOptionsForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
		final MgDialog dialog = new MgDialog(owner, mode.getDialogTitle(), true);
		dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
		dialog.setContentPane(printOptionsForm);
		printOptionsForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("OK".equals(e.getActionCommand())) {
					PrintOptions data = printOptionsForm.getPrintOptions();
					savePrintOptions(mode, data);
					printOptions[0] = data;
				}
				dialog.dispose();
			}
		});
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);

		return printOptions[0];
	}

	public enum Mode {
		PRINT, PREVIEW, SEND;

		public String getDialogTitle() {
			switch (this) {
				case PREVIEW: {
					return I18n.i18n("SalesOrderForm.PrintPreviewSettingsFormTitle", "Print Preview Setings");
				}
				case SEND: {
					return I18n.i18n("SalesOrderForm.SendSettingsFormTitle", "Send Setings");
				}
				default: {
					return I18n.i18n("SalesOrderForm.PrintSettingsFormTitle", "Print Setings");
				}
			}
		}
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!! <<< DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1));
		headerAndFooterCheckBox = new MgCheckBox();
		headerAndFooterCheckBox.setText("Show header and footer");
		headerAndFooterCheckBox.setZz_i18n("PrintOptionsForm.HeaderCheckBox");
		mainPanel.add(headerAndFooterCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		showOnScreenRadioButton = new MgRadioButton();
		showOnScreenRadioButton.setText("Show on screen");
		showOnScreenRadioButton.setZz_i18n("PrintOptionsForm.ShowOnScreenRadioButton");
		mainPanel.add(showOnScreenRadioButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		printDisplayLabel = new MgLabel();
		printDisplayLabel.setText("Print/display:");
		printDisplayLabel.setZz_i18n("PrintOptionsForm.PrintDisplayLabel");
		mainPanel.add(printDisplayLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel headerFooterLabel = new MgLabel();
		headerFooterLabel.setText("Header/footer:");
		headerFooterLabel.setZz_i18n("PrintOptionsForm.HeaderFooterLabel");
		mainPanel.add(headerFooterLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		printPanel = new JPanel();
		printPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(printPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		printRadioButton = new MgRadioButton();
		printRadioButton.setSelected(true);
		printRadioButton.setText("Print with:");
		printRadioButton.setZz_i18n("PrintOptionsForm.PrintRadioButton");
		printPanel.add(printRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		printerComboBox = new MgComboBox();
		printPanel.add(printerComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		okCancel = new JOkCancel();
		mainPanel.add(okCancel, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		logoCheckBox = new MgCheckBox();
		logoCheckBox.setText("Show logo");
		logoCheckBox.setZz_i18n("PrintOptionsForm.LogoCheckBox");
		mainPanel.add(logoCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel logoLabel = new MgLabel();
		logoLabel.setText("Logo:");
		logoLabel.setZz_i18n("PrintOptionsForm.LogoLabel");
		mainPanel.add(logoLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel signatureLabel = new MgLabel();
		signatureLabel.setText("Signature:");
		signatureLabel.setZz_i18n("PrintOptionsForm.SignatureLabel");
		mainPanel.add(signatureLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		signatureCheckBox = new MgCheckBox();
		signatureCheckBox.setText("Show signature");
		signatureCheckBox.setZz_i18n("PrintOptionsForm.SignatureCheckBox");
		mainPanel.add(signatureCheckBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		deliveredReceivedByCheckBox = new MgCheckBox();
		deliveredReceivedByCheckBox.setText("Show delivered/received by and warehouse ");
		deliveredReceivedByCheckBox.setZz_i18n("PrintOptionsForm.DeliveredReceivedByWarehouseCheckBox");
		mainPanel.add(deliveredReceivedByCheckBox,
				new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
						null, null, null, 0, false));
		final MgLabel dispatchInfoLabel = new MgLabel();
		dispatchInfoLabel.setText("Dispatch info:");
		dispatchInfoLabel.setZz_i18n("PrintOptionsForm.DispatchInfoLabel");
		mainPanel.add(dispatchInfoLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		headerFooterLabel.setLabelFor(headerAndFooterCheckBox);
		logoLabel.setLabelFor(logoCheckBox);
		signatureLabel.setLabelFor(signatureCheckBox);
		dispatchInfoLabel.setLabelFor(deliveredReceivedByCheckBox);
		final ButtonGroup buttonGroup;
		buttonGroup = new ButtonGroup();
		buttonGroup.add(showOnScreenRadioButton);
		buttonGroup.add(printRadioButton);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
