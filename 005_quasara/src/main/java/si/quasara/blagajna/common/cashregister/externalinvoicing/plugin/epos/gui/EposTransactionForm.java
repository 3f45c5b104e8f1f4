package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.EposTransactionException;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.EposTransactionFacade;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.TransactionToken;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis.StatusObject;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis.TransStatus;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.print.MonetaTokenPrint;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JCancel;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.ibutton.IButtonReader;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.PrintUtils;

public class EposTransactionForm extends JPanel implements ActionComponent {

	private static final Logger LOG = Logger.getLogger(EposTransactionForm.class);

	private static final long FIVE_MINUTES = 300000;
	private static final long THREE_SECONDS = 3000;
	private static final int EXPIRED_SECONDS = 180;

	private MgLabel tokenLabel;
	private JCancel cancelButton;
	private JPanel mainPanel;
	private MgLabel statusLabel;
	private JClose closeButton;
	private MgLabel countingLabel;

	private EposTransactionFacade transactionFacade;

	public static final String CLOSE = "Close";
	public static final String CANCEL_TRANSACTION_ACTION = "CancelTransaction";
	public static final String TRANSACTION_ACTION_CONFIRMED = "TransactionConfirmed";

	private ConfirmationPollingThread confirmationPollingThread;
	private StatusObject statusObject;

	public EposTransactionForm(Money total) {
		this(new EposTransactionFacade(), total);
	}

	private boolean countingStarted = false;

	public EposTransactionForm(EposTransactionFacade transactionFacade) {
		this(transactionFacade, null);
	}

	private EposTransactionForm(EposTransactionFacade transactionFacade, Money total) {
		super(new BorderLayout());
		$$$setupUI$$$();
		this.transactionFacade = transactionFacade;
		if (!transactionFacade.isInitiated() && total != null) {
			initiateTransactionAndWaitForResponseInBackground(total);
			tokenLabel.setText("");
			statusLabel.setText("Začenjam transakcijo...");
		}
		add(mainPanel);
		closeButton.setVisible(false);
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				if (confirmationPollingThread != null) {
					confirmationPollingThread.cancel();
				}
				cancelTransactionInBackground();
				showCloseButton();
			}
		});
		closeButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				fireActionPerformed(CLOSE);
			}
		});
	}

	private void showCloseButton() {
		cancelButton.setVisible(false);
		closeButton.setVisible(true);
	}

	public void cancelTransactionInBackground() {
		new Thread() {
			@Override
			public void run() {
				try {
					updateTokenLabel("");
					updateStatusLabel("Preklicujem transakcijo...");
					transactionFacade.cancelTransaction();
					waitForConfirmation();

				} catch (final EposTransactionException ex) {
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							throw new UserException("Cannot cancel transaction: " + ex.getMessage());
						}
					});
				}
			}

			private void waitForConfirmation() {
				long startTimestamp = System.currentTimeMillis();
				while (System.currentTimeMillis() < startTimestamp + FIVE_MINUTES) {
					try {
						StatusObject status = transactionFacade.checkStatus();
						TransStatus transStatus = TransStatus.values()[status.getStatus()];
						LOG.info("Received transaction status: " + transStatus);
						switch (transStatus) {
							case CANCEL_PENDING:
								updateStatusLabel("Stornacija je v obdelavi.");
								break;

							case REVERSED:
								statusObject = status;
								showStatusAndCloseButton("Stornacija je uspela.");
								EventQueue.invokeLater(new Runnable() {
									@Override
									public void run() {
										fireActionPerformed(TRANSACTION_ACTION_CONFIRMED);
									}
								});
								return;

							case REVERSE_FAILED:
								showStatusAndCloseButton("Stornacija transakcije ni uspela.");
								return;

							case CANCELLED:
								statusObject = status;
								showStatusAndCloseButton("Preklic žetona je uspel.");
								EventQueue.invokeLater(new Runnable() {
									@Override
									public void run() {
										fireActionPerformed(CANCEL_TRANSACTION_ACTION);
									}
								});
								return;

							case CANCEL_FAILED:
								showStatusAndCloseButton("Preklic žetona ni uspel.");
								return;

							default:
								updateStatusLabel(transStatus.name());
						}
					} catch (EposTransactionException ex) {
						updateStatusLabel(ex.getMessage());
					}
					sleepMillis(THREE_SECONDS);
				}
				updateStatusLabel("Stornacija ni uspela.");
			}

			private void showStatusAndCloseButton(String status) {
				updateStatusLabel(status);
				updateTokenLabel("");
				showCloseButton();
			}
		}.start();

	}

	private void initiateTransactionAndWaitForResponseInBackground(final Money total) {
		confirmationPollingThread = new ConfirmationPollingThread(total);
		confirmationPollingThread.start();
	}

	private void updateTokenLabel(final String token) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				tokenLabel.setText(token.isEmpty() ? "" :
						"Stranka naj vtipka " + token + " in pritisne tipko 'Kliči'");
			}
		});
	}

	private synchronized void startCounting() {
		if (countingStarted) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				int seconds = EXPIRED_SECONDS;
				while (seconds >= 0) {
					final int seconds2 = seconds;
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							countingLabel.setText("Preostali čas za potrditev: " + seconds2 + " sekund");
							if (seconds2 == EXPIRED_SECONDS) {
								countingLabel.setVisible(true);
							}
						}
					});
					try {
						Thread.sleep(1000);
						seconds--;
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}.start();
		countingStarted = true;
	}

	private void updateStatusLabel(final String text) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				statusLabel.setText(text);
			}
		});
	}

	private void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignored) {
		}
	}

	@Override
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	public StatusObject getStatusObject() {
		return statusObject;
	}

	public String getTransactionId() {
		return transactionFacade.getTransactionId();
	}

	private class ConfirmationPollingThread extends Thread {

		private final Money total;
		private boolean isCancelled;

		public ConfirmationPollingThread(Money total) {
			this.total = total;
		}

		public void cancel() {
			isCancelled = true;
		}

		@Override
		public void run() {
			setIButtonReaderState(false);
			try {
				TransactionToken token = transactionFacade.initiateTransaction(total);
				updateTokenLabel(token.getToken());
				printToken(token, total);
				waitForConfirmation();
			} catch (EposTransactionException ex) {
				updateStatusLabel(ex.getMessage());
			} finally {
				setIButtonReaderState(true);
			}
		}

		private void waitForConfirmation() {
			long startTimestamp = System.currentTimeMillis();
			while (System.currentTimeMillis() < startTimestamp + FIVE_MINUTES) {
				try {
					if (isCancelled) return;
					final StatusObject status = transactionFacade.checkStatus();
					if (isCancelled) return;
					TransStatus transStatus = TransStatus.values()[status.getStatus()];
					LOG.info("Received transaction status: " + transStatus);
					switch (transStatus) {
						case IN_PROGRESS:
							updateStatusLabel("Transakcija je v obdelavi.");
							break;

						case CREATED:
							updateStatusLabel("Čakam na potrditev.");
							startCounting();
							break;

						case WAITING_FOR_APPROVAL:
							updateStatusLabel("Čakam na potrditev.");
							break;

						case COMPLETED:
							statusObject = status;
							updateStatusLabel("Transakcija je uspela.");
							EventQueue.invokeLater(new Runnable() {
								@Override
								public void run() {
									fireActionPerformed(TRANSACTION_ACTION_CONFIRMED);
								}
							});
							return;

						case PROBLEMATIC:
							showStatusAndCloseButton("Med transakcijo je prišlo do napake.");
							return;

						case EXPIRED:
							showStatusAndCloseButton("Čas za potrditev žetona se je iztekel. Postopek plačila morate začeti znova.");
							return;

						case FAILED:
							showStatusAndCloseButton("Transakcija ni bila uspešna (napačen pin).");
							return;

						case CANCEL_PENDING:
							updateStatusLabel("Stornacija je v teku.");
							break;

						case REVERSED:
							showStatusAndCloseButton("Transakcija je bila uspešno stornirana.");
							return;

						case CANCELLED:
							showStatusAndCloseButton("Transakcija je bila stornirana.");
							return;

						default:
							updateStatusLabel(transStatus.name());
					}
				} catch (EposTransactionException ex) {
					updateStatusLabel(ex.getMessage());
				}
				sleepMillis(THREE_SECONDS);
			}
			showStatusAndCloseButton("Transaction timed out. Try again.");
		}

		private void hideCountingLabel() {
			countingLabel.setVisible(false);
		}

		private void showStatusAndCloseButton(String status) {
			hideCountingLabel();
			updateStatusLabel(status);
			updateTokenLabel("");
			showCloseButton();
		}
	}

	private void setIButtonReaderState(boolean enabled) {
		IButtonReader.getInstance().setEnabled(enabled);
	}

	private void printToken(TransactionToken token, Money total) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("token", token.getToken());
		parameters.put("total", total);
		parameters.put("date", I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD).format(new Date()));
		PosPrinter printer = getPosPrinter(Workstation.currentWorkstation().getPosPrinter(), parameters);
		MonetaTokenPrint monetaTokenPrint = new MonetaTokenPrint(printer, parameters);
		monetaTokenPrint.printMonetaToken();
	}

	private PosPrinter getPosPrinter(String posPrinter, Map<String, Object> parameters) {
		boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
		return isDraftPrinter ? new DraftPrint(posPrinter) : new MgPosFastReportBuilder(parameters);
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
		mainPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1));
		tokenLabel = new MgLabel();
		tokenLabel.setText("token");
		mainPanel.add(tokenLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		statusLabel = new MgLabel();
		statusLabel.setText("status");
		mainPanel.add(statusLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		closeButton = new JClose();
		panel1.add(closeButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		cancelButton = new JCancel();
		panel1.add(cancelButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		countingLabel = new MgLabel();
		countingLabel.setText("counting label");
		countingLabel.setVisible(false);
		mainPanel.add(countingLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}
