package si.quasara.blagajna.common.cashregister.paymentplugin.common.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Insets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PosPrinterProvider;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.TokenPrint;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.device.ibutton.IButtonReader;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.gui.mgwidget.MgAutoEnabledButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.fiscalisation.slo.QrCode;

public abstract class AbstractTransactionForm extends CountingForm {

	public static final String FORM_CONTENT_UPDATED_ACTION_COMMAND = "AbstractTransactionFormUpdated";
	public static final String CLOSE = "CloseTransactionDialog";
	public static final String CANCEL = "CancelTransactionAction";
	private final Money grossTotal;
	private JClose closeButton;
	private MgAutoEnabledButton cancelAutoButton;
	private MgLabel tokenLabel;
	private JPanel statusPanel;
	private MgLabel countingLabel;
	private JPanel mainPanel;
	private JLabel logoLabel;
	private JPanel buttonsPanel;

	private Icon stopIcon = new ImageIcon(getClass().getResource("/icons48/Symbol Stop.png"));
	private Icon okIcon = new ImageIcon(getClass().getResource("/icons48/Symbol Check.png"));

	public enum CLOSE_BUTTON_ICON {
		NONE, OK, FAILURE
	}

	public AbstractTransactionForm(Money grossTotal) {
		this(grossTotal, null);
		this.stopIcon = new ImageIcon(getClass().getResource("/icons48/Symbol Stop.png"));
		this.okIcon = new ImageIcon(getClass().getResource("/icons48/Symbol Check.png"));
	}

	@Override
	public void addNotify() {
		setIButtonReaderState(false);
		super.addNotify();
	}

	@Override
	public void removeNotify() {
		setIButtonReaderState(true);
		super.removeNotify();
	}

	private void setIButtonReaderState(boolean enabled) {
		IButtonReader.getInstance().setEnabled(enabled);
	}

	public AbstractTransactionForm(Money grossTotal, String logoResource) {
		$$$setupUI$$$();
		tokenLabel.setVisible(false);
		closeButton.setActionCommand(CLOSE);
		this.grossTotal = grossTotal;

		if (logoResource != null) {
			logoLabel.setIcon(new ImageIcon(getClass().getResource(logoResource)));
		}
		logoLabel.setVisible(logoResource != null);

		add(mainPanel);
		cancelAutoButton.addActionListener(e -> {
			stopCountingInternal();
			hideTokenLabel(false);
			showCloseButton(false);
			updateStatusLabel("Transakcija v preklicu ...");
			fireActionPerformed(CANCEL);
		});
		cancelAutoButton.setVisible(false);
		closeButton.addActionListener(e -> fireActionPerformed(CLOSE));
		closeButton.setVisible(false);

		setOpaque(true);
		setBackground(Color.WHITE);
		putClientProperty("MustRemainOpaque", Boolean.TRUE);
		updateColors();
	}

	private void updateColors() {
		mainPanel.setOpaque(true);
		mainPanel.setBackground(Color.WHITE);
		tokenLabel.setForeground(Color.BLACK);
		countingLabel.setForeground(Color.BLACK);
		buttonsPanel.setBackground(Color.WHITE);
		cancelAutoButton.setBackground(new Color(0xDADADA));
		closeButton.setBackground(new Color(0xDADADA));
	}

	@Override
	protected JPanel getStatusPanel() {
		return statusPanel;
	}

	public void showFinalMessage(String text) {
		showFinalMessage(text, CLOSE_BUTTON_ICON.NONE);
	}

	@Override
	public void showFinalMessage(String text, CLOSE_BUTTON_ICON icon) {
		stopCountingInternal();
		hideCountingLabel(false);
		hideTokenLabel(false);
		showCloseButton(false, icon);
		updateStatusLabel(text);
	}

	@Override
	protected MgLabel getCountingLabel() {
		return countingLabel;
	}

	/**
	 * @return timeout in seconds
	 */
	@Override
	protected abstract int getTimeoutSeconds();

	@Override
	protected String getFormUpdatedActionCommand() {
		return FORM_CONTENT_UPDATED_ACTION_COMMAND;
	}

	protected abstract boolean isCancellationEnabled();

	protected void updateTokenLabel(QrCode qrCode) {
		MgLabel tokenLabel = getTokenLabel();
		tokenLabel.setVisible(true);
		tokenLabel.setIcon(new ImageIcon(qrCode.getImage(300)));
		tokenLabel.setText("");
		fireActionPerformed(FORM_CONTENT_UPDATED_ACTION_COMMAND);
	}

	private void hideTokenLabel() {
		hideTokenLabel(true);
	}

	private void hideTokenLabel(boolean fireActionCommand) {
		tokenLabel.setVisible(false);
		if (fireActionCommand) fireActionPerformed(FORM_CONTENT_UPDATED_ACTION_COMMAND);
	}

	private void hideCountingLabel(boolean fireActionCommand) {
		countingLabel.setVisible(false);
		if (fireActionCommand) fireActionPerformed(FORM_CONTENT_UPDATED_ACTION_COMMAND);
	}

	protected Money getGrossTotal() {
		return grossTotal;
	}

	protected void showCloseButton(boolean fireActionCommand) {
		showCloseButton(fireActionCommand, CLOSE_BUTTON_ICON.NONE);
	}

	protected void showCloseButton(boolean fireActionCommand, CLOSE_BUTTON_ICON icon) {
		EventQueue.invokeLater(() -> {
			cancelAutoButton.setVisible(false);
			closeButton.setIconVisible(!icon.equals(CLOSE_BUTTON_ICON.NONE));

			switch (icon) {
				case OK ->
					closeButton.setIcon(okIcon);
				case FAILURE ->
					closeButton.setIcon(stopIcon);
				default -> {
				}
			}
			closeButton.setVisible(true);
			if (fireActionCommand) fireActionPerformed(FORM_CONTENT_UPDATED_ACTION_COMMAND);
		});
	}

	protected void printToken(String token, Money value) {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("token", token);
		parameters.put("total", value);
		parameters.put("date", I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD).format(new Date()));
		PosPrinter printer = new PosPrinterProvider().getPosPrinter(parameters);
		getTokenPrint(parameters, printer).print();
	}

	public void close() {
		fireActionPerformed(CLOSE);
	}

	@NotNull
	protected TokenPrint getTokenPrint(Map<String, Object> parameters, PosPrinter printer) {
		return new TokenPrint(printer, parameters) {
			@Override
			protected void printTokenValue(PosPrinter printer) {}

			@Override
			protected String getInstructions() {
				return null;
			}

			@Override
			protected String getTitle() {
				return null;
			}
		};
	}

	@Override
	public void resetTimer() {
		super.resetTimer();
		cancelAutoButton.restart();
	}

	public void onTransactionStarted(PaymentTransactionData transactionData) {
		if (isCancellationEnabled()) {
			cancelAutoButton.setVisible(true);
			cancelAutoButton.startCountdown();
		}
		startCounting();
	}

	private void createUIComponents() {
		cancelAutoButton = new MgAutoEnabledButton(
			I18n.widgetI18n("OkCancelPanel.CancelButton", "&Cancel", "Cancels the changes made to the form",
				"/icons16/Cancel_16x16.png"), "Cancel", getCancelButtonDisabledTimeoutSeconds()
		);
	}

	/** Used to disable the 'cancel' button. */
	protected int getCancelButtonDisabledTimeoutSeconds() {
		return 0;
	}

	public abstract void onFailure(String message);

	protected MgLabel getTokenLabel() {
		return tokenLabel;
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!! <<< DO NOT edit this method OR call it in your
	 * code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		createUIComponents();
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1));
		buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(buttonsPanel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
			GridConstraints.FILL_BOTH, 3, 3, null, null, null, 0, false));
		closeButton = new JClose();
		closeButton.setIconVisible(false);
		buttonsPanel.add(closeButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
			GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
			null, 0, false));
		buttonsPanel.add(cancelAutoButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
			GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
			null, 0, false));
		tokenLabel = new MgLabel();
		tokenLabel.setHorizontalTextPosition(0);
		tokenLabel.setText("token");
		tokenLabel.setVerticalAlignment(0);
		tokenLabel.setVerticalTextPosition(3);
		mainPanel.add(tokenLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
			GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
			null, 0, false));
		statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout(0, 0));
		mainPanel.add(statusPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
			GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
			GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
		countingLabel = new MgLabel();
		countingLabel.setText("counting label");
		countingLabel.setVisible(false);
		mainPanel.add(countingLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
			GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
			null, 0, false));
		logoLabel = new JLabel();
		logoLabel.setIcon(new ImageIcon(getClass().getResource("/GoCryptoLogo.png")));
		logoLabel.setText("");
		mainPanel.add(logoLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
			GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
			null, 0, false));
	}

	/** @noinspection ALL */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}
