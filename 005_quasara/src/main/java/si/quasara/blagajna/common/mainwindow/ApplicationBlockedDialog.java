/*
 * Builds the modal dialog shown while the application is blocked: a message, an optional table of
 * overdue invoices with the total debt, a countdown label, a close button and an unblock button. A
 * background thread counts down the configured block seconds on the event thread and only at the
 * end enables the close button and dispose-on-close. The unblock button makes a request code,
 * saves it through the proxy web service on a helper thread and then starts a poller that asks for
 * the matching unblock code, while the user may also type the code in; both paths end in unblock.
 * The static entry points check GlobalSettings flags before showing the dialog.
 */
package si.quasara.blagajna.common.mainwindow;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import si.quasara.advantik.proxy.data.UnblockRequest;
import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.upgrade.AvailableUpgradeParts;
import si.quasara.blagajna.common.upgrade.OverdueInvoicesInfo;
import si.quasara.blagajna.common.upgrade.UpgradeManager;
import si.quasara.blagajna.common.util.BlockApplicationUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.MicroPosProtectionData;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.proxy.AdvantikProxyClient;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.TextInputDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.JClose;

public class ApplicationBlockedDialog extends MgDialog {

	/**
	 * Captured when the dialog is built; its VAT number and name go into the saved request, and
	 * the poller sends the VAT number with each query.
	 */
	final Party defaultParty = Party.defaultParty();
	private final MgButton unblockButton;
	/**
	 * Replaced on every unblock click; the previous poller gets its stop flag first, so its loop
	 * ends at the next check.
	 */
	private FetchUnblockCodeThread fetchUnblockCodeThread;

	public ApplicationBlockedDialog(JComponent parent, boolean showOverdueInvoices) {
		super(parent, I18n.i18n("ApplicationBlockedDialog.Title", "Application temporarily blocked"), true);

		setSizeAndPositionSaveable(false);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

		JPanel messagesPanel = new JPanel();
		messagesPanel.setLayout(new BoxLayout(messagesPanel, BoxLayout.PAGE_AXIS));
		messagesPanel.add(new MultiLineLabelPanel(
						I18n.i18n("ApplicationBlockedDialog.Message", "Service or equipment has not been paid yet. The application will be blocked temporarily...\nPlease contact Example Vendor at 000000000!")));

		AvailableUpgradeParts availableParts = UpgradeManager.getInstance().getAvailableParts();
		// The invoice section only appears when the caller asks for it and the upgrade manager has
		// overdue-invoice info; showManagerMenuBlocked passes true, the other entry points false.
		if (showOverdueInvoices && availableParts != null && availableParts.hasOverdueInvoicesInfo()) {
			OverdueInvoicesInfo overdueInvoicesInfo = availableParts.getOverdueInvoicesInfo();

			JPanel invoicesPanel = new JPanel();
			invoicesPanel.setLayout(new BoxLayout(invoicesPanel, BoxLayout.PAGE_AXIS));

			List<OverdueInvoicesInfo.OverdueInvoiceInfo> overdueInvoices = overdueInvoicesInfo.getOverdueInvoices();
			JSuperTable table = createTable(overdueInvoices);

			Money totalDebt = overdueInvoicesInfo.getTotalDebt();
			// The table is always built, but it is added, together with the total and the
			// bank-account text, only when the total amount does not equal BigDecimal.ZERO.
			if (!totalDebt.getAmount().equals(BigDecimal.ZERO)) {
				messagesPanel.add(table);
				messagesPanel.add(new MultiLineLabelPanel(
						I18n.i18n("ApplicationBlockedDialog.TotalDebt", "Total debt: {0}", totalDebt)));

				messagesPanel.add(new MultiLineLabelPanel(
						I18n.i18n("ApplicationBlockedDialog.BankAccountNumberText", "You are kindly asked to settle your debt. Our bank account number is SI56 0000 0000 0000 000 (NLB).")));
			}
		}

		panel.add(messagesPanel, BorderLayout.NORTH);

		// Read once; the same value fills the first label text and starts the countdown thread.
		final int secondsToGo = GlobalSettings.getInstance().getBlockSeconds();

		final JLabel label = new JLabel(I18n.i18n("ApplicationBlockedDialog.CountdownMessage", "{0} seconds to go", secondsToGo));
		panel.add(label, BorderLayout.CENTER);

		final JClose closeButton = new JClose();
		// Stays disabled until the countdown thread reaches zero.
		closeButton.setEnabled(false);
		closeButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		unblockButton = new MgButton(I18n.widgetI18n("ApplicationBlockedDialog.UnblockButton", "Unblock"));
		unblockButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// A new request code for each click; it is shown to the user, saved remotely and
				// later checked against whichever unblock code arrives.
				final String requestCode = BlockApplicationUtils.generateRequestCode();

				if (fetchUnblockCodeThread != null) {
					fetchUnblockCodeThread.setStopFlag();
				}
				// Created here but started only by the sender thread after the request is saved,
				// so if saving throws, the poller never runs; without setRequestCode its run would
				// return at once.
				fetchUnblockCodeThread = new FetchUnblockCodeThread();

				try {
					// Saves the request on its own thread, so the input dialog below opens without
					// waiting for the web service.
					new Thread() {

						@Override
						public void run() {
							try {
								Party initiator = User.currentUser().getParty();

								// The initiator is the current user's party, named as first and
								// last name joined by one space; the request also carries the
								// current organization unit's name and the block date from
								// GlobalSettings.
								UnblockRequest unblockRequest = new UnblockRequest(new Date(), requestCode,
										defaultParty.getVatNumber(), defaultParty.getName(),
										Party.currentOrganizationUnit().getName(),
										initiator.getFirstName() + " " + initiator.getLastName(), "",
										GlobalSettings.getInstance().getBlockDate());

								AdvantikProxyClient.getAdvantikProxyWebService().saveRequest(unblockRequest);
								fetchUnblockCodeThread.setRequestCode(requestCode);

								// Reached only after saveRequest returned; any exception is logged
								// and polling never starts.
								fetchUnblockCodeThread.start();

							} catch (Exception e) {
								LOG.error(e);
							}
						}
					}.start();

					// Waits for the user; meanwhile the poller may find a code and call unblock
					// from its own thread.
					String unblockCode = TextInputDialog.showDigitInputDialog(unblockButton,
							I18n.i18n("ApplicationBlockedDialog.Unblock.Title", "Unblock"),
							I18n.i18n("ApplicationBlockedDialog.Unblock.Message", "Request code: {0}\n\nEnter unblock code:", requestCode),
							"", null);
					// A null result means the user cancelled; the finally block still stops the
					// poller.
					if (unblockCode == null) {
						return;
					}

					unblock(requestCode, unblockCode);
				} finally {
					// Runs on every exit from the input step (cancel, typed code, or an exception
					// in unblock), so the poller stops once the user has acted.
					fetchUnblockCodeThread.setStopFlag();
				}
			}
		});
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(closeButton, BorderLayout.EAST);
		bottomPanel.add(unblockButton, BorderLayout.WEST);
		panel.add(bottomPanel, BorderLayout.SOUTH);

		// Countdown: with 30 block seconds the label shows 30, 29, down to 1, one step per second,
		// and then is cleared. If the setting is 0 or less the loop is skipped and closing is
		// enabled at once.
		new Thread() {

			@Override
			public void run() {

				int seconds = secondsToGo;
				while (seconds > 0) {
					// The anonymous Runnable may only capture an effectively final local, and
					// seconds changes on each pass.
					final int seconds2 = seconds;

					EventQueue.invokeLater(new Runnable() {

						@Override
						public void run() {
							label.setText(I18n.i18n("ApplicationBlockedDialog.CountdownMessage", "{0} seconds to go", seconds2));
						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt ends this thread with an exception, so the close button
						// would stay disabled.
						throw new RuntimeException(e);
					}
					seconds--;
				}

				EventQueue.invokeLater(new Runnable() {

					@Override
					public void run() {
						label.setText(null);
						closeButton.setEnabled(true);
						// Closing through the window control is allowed only from this point.
						setDefaultCloseOperation(CloseOperation.DISPOSE_ON_CLOSE);
					}
				});
			}
		}.start();

		setContentPane(panel);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Checks the typed or fetched code against the request code through BlockApplicationUtils. A
	 * bad code shows an error; a good one applies the unblock, reports whether it is permanent or
	 * temporary and disposes the dialog. It is called from the event thread after manual input and
	 * from the poller thread.
	 */
	private void unblock(String requestCode, String unblockCode) {
		BlockApplicationUtils.Unblocker unblocker = BlockApplicationUtils.parseUnblockCode(requestCode, unblockCode);
		if (!unblocker.canUnblock()) {
			MgOptionPane.showMessageDialog(unblockButton,
					I18n.i18n("ApplicationBlockedDialog.InvalidUnblockCode.Message", "The code you entered is not a valid unblock code!"),
					I18n.i18n("ApplicationBlockedDialog.InvalidUnblockCode.Title", "Invalid unblock code"),
					MgOptionPane.MessageType.ERROR_MESSAGE);
			unblockButton.doInvisibleClick();
		} else {
			unblocker.unblock();
			if (unblocker.isPermanentUnblock()) {
				MgOptionPane.showMessageDialog(unblockButton,
						I18n.i18n("ApplicationBlockedDialog.ApplicationUnblocked.Message", "The application has been unblocked!"),
						I18n.i18n("ApplicationBlockedDialog.ApplicationUnblocked.Title", "Application unblocked"),
						MgOptionPane.MessageType.INFORMATION_MESSAGE);
			} else {
				MgOptionPane.showMessageDialog(unblockButton,
						I18n.i18n("ApplicationBlockedDialog.ApplicationTemporarilyUnblocked.Message", "The application has been temporarily unblocked!"),
						I18n.i18n("ApplicationBlockedDialog.ApplicationTemporarilyUnblocked.Title", "Application temporarily unblocked"),
						MgOptionPane.MessageType.INFORMATION_MESSAGE);
			}
			dispose();
		}
	}

	/**
	 * Four columns read the invoiceNumber, reference, paymentDueDate and debtAmount properties of
	 * each row; the model wraps the given list.
	 */
	private JSuperTable createTable(List<OverdueInvoicesInfo.OverdueInvoiceInfo> overdueInvoices) {
		JSuperTable table = new JSuperTable(Arrays.asList(new PropertyPathTableColumnProvider(
				I18n.i18n("OverdueInvoicesInfo.InvoiceLabel", "Invoice number"),
				DocumentNumber.class, "invoiceNumber"),
				new PropertyPathTableColumnProvider(I18n.i18n("OverdueInvoicesInfo.Reference", "Reference"),
						String.class, "reference"),
				new PropertyPathTableColumnProvider(I18n.i18n("OverdueInvoicesInfo.PaymentDueDate", "Payment due date"),
						String.class, "paymentDueDate"),
				new PropertyPathTableColumnProvider(I18n.i18n("OverdueInvoicesInfo.DebtAmount", "Amount"),
						Money.class, "debtAmount")));
		table.setListModel(new MutableListModelListImpl(overdueInvoices));

		return table;
	}

	/**
	 * Shows the dialog, with the invoice section allowed, only when the manager menu is flagged as
	 * blocked.
	 */
	public static void showManagerMenuBlocked(JPanel contentPanel) {
		GlobalSettings globalSettings = GlobalSettings.getInstance();
		if (globalSettings.isManagerMenuBlocked()) {
			ApplicationBlockedDialog dialog = new ApplicationBlockedDialog(contentPanel, true);
			dialog.setVisible(true);
		}
	}

	/**
	 * Same as above for the POS flag, without the invoice section.
	 */
	public static void showPOSBlocked(JComponent parent) {
		GlobalSettings globalSettings = GlobalSettings.getInstance();
		if (globalSettings.isPOSBlocked()) {
			ApplicationBlockedDialog dialog = new ApplicationBlockedDialog(parent, false);
			dialog.setVisible(true);
		}
	}

	/**
	 * When the FISCALISATION_AUT module is on and the branding is micro POS, one call in ten on
	 * average (nextInt(10) == 5) first runs a series of busy-waits. For factor 3 the waits take
	 * random 0..3, 0..2 and 0..1 units of about 200 ms, so at most 6 units, about 1.2 s. This runs
	 * before, and independently of, the fully-blocked check.
	 */
	public static void showFullyBlocked(JComponent parent) {
		GlobalSettings globalSettings = GlobalSettings.getInstance();
		if (globalSettings.isModuleEnabled(AdvantikModule.FISCALISATION_AUT) && Branding.isMicroPos()) {
			Random random = new Random();
			if (random.nextInt(10) == 5) {
				MicroPosProtectionData microPosProtectionData = globalSettings.getMicroPosProtectionData();
				for (int factor = microPosProtectionData.getFactor(); factor > 0; factor--) {
					calculateDiff(random.nextInt(factor + 1));
				}
			}
		}
		if (globalSettings.isFullyBlocked()) {
			ApplicationBlockedDialog dialog = new ApplicationBlockedDialog(parent, false);
			dialog.setVisible(true);
		}
	}

	/** Busy-waits for roughly i * 200 milliseconds. */
	private static void calculateDiff(int i) {
		Date currentDate = new Date();
		long startTime = currentDate.getTime();
		long diff;
		do {
			currentDate = new Date();
			// The loop exits only once more than i * 200 ms have passed, so i = 0 still spins
			// until the clock moves.
			diff = currentDate.getTime() - startTime;
		} while (diff <= i * 200);
	}

	/**
	 * Shows the dialog without checking any flag and without the invoice section.
	 */
	public static void showUnlockDialog(JComponent parent) {
		ApplicationBlockedDialog dialog = new ApplicationBlockedDialog(parent, false);
		dialog.setVisible(true);
	}

	/**
	 * Polls the web service every five seconds, sleeping before each query, until it gets a
	 * non-empty code or its stop flag is set.
	 */
	private class FetchUnblockCodeThread extends Thread {

		private boolean shouldRun = true;
		private String requestCode;

		@Override
		public void run() {

			// A poller started without a request code ends without polling.
			if (requestCode == null || requestCode.isEmpty()) {
				return;
			}

			try {
				while (shouldRun) {
					Thread.sleep(5000);

					String unblockCode = AdvantikProxyClient.getAdvantikProxyWebService()
							.getUnblockCode(requestCode, defaultParty.getVatNumber());
					// An empty string means no unblock code has been issued yet.
					if (!unblockCode.isEmpty()) {
						shouldRun = false;
						// The flag is cleared first, so the loop ends after unblock returns;
						// unblock runs on this polling thread.
						unblock(requestCode, unblockCode);
					}
				}
			} catch (InterruptedException e) {
				// An interrupt during sleep is rethrown; any other failure is logged. Either way
				// polling ends.
				throw new RuntimeException(e);
			} catch (Exception e) {
				LOG.error(e);
			}
		}

		public void setStopFlag() {
			this.shouldRun = false;
		}

		public void setRequestCode(String requestCode) {
			this.requestCode = requestCode;
		}
	}
}
