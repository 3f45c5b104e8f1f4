/*
 * Swing panel for manually marking sales orders in a chosen date interval as transferred or not
 * transferred to Protel, by changing their ProtelRequestReference. Apply runs a long task through
 * LongRunningTaskUtils. In mark mode it gives orders with unsent invoices a
 * DummyProtelRequestReference and sets the cancellation number to -1 for voided invoices, so the
 * background mirroring service treats them as already sent. In unmark mode bulk HQL updates clear
 * the references so they are sent again. All changes run in one transaction, rolled back when the
 * user interrupts, and a dialog then reports what was processed.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.tools;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.data.ProtelRequestReference;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.InterruptibleLongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

public class ChangeProtelReferencesOnOrders extends JPanel implements
		ActionComponent {
	private JPanel mainPanel;
	private JDateIntervalTimeHideableChooser dateIntervalChooser;
	private MgButton applyChangeButton;
	private JClose closeButton;
	private MgRadioButton markAsTransferredRadioButton;
	private MgRadioButton markAsNotTransferredRadioButton;
	/**
	 * Holds the numbers of invoices touched in mark mode, each number once. It is cleared at the
	 * start of each run and read by the completion dialog.
	 */
	private Set<DocumentNumber> processedInvoices = new HashSet<DocumentNumber>();

	public ChangeProtelReferencesOnOrders() {
		$$$setupUI$$$();
		setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
		add(mainPanel);

		applyChangeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				markOrders(dateIntervalChooser.getDateTimeInterval());
			}
		});

		closeButton.addActionListener(new ForwardingActionListener(this, true,
				"Close"));
	}

	private void markOrders(final DateTimeInterval dateTimeInterval) {
		// Disabled until performAfterCompletion enables it again, so a second run cannot be
		// started while one is in progress.
		applyChangeButton.setEnabled(false);
		final JInternalFrame frame = MgWidgetUtils.getAncestorOfClass(
				JInternalFrame.class, this);
		frame.pack();
		LongRunningTaskUtils.runTask(this, new InterruptibleLongRunningTask() {

			// Volatile because interrupt may be called on a different thread from the one running
			// run, which reads the flag in its loops and before committing.
			volatile boolean interrupt = false;
			// Number of SalesOrder rows the unmark update changed: one per order, even when an
			// order has several invoices in the interval.
			private int unMarkUpdateCount;

			@Override
			public void interrupt(SwingWorker worker) {
				interrupt = true;
			}

			@Override
			public void run(ProgressCallBack progressCallBack) {
				// Cleared first so the dialog counts only this run's invoices.
				processedInvoices.clear();
				progressCallBack.updateProgress(null);
				Session session = HibernateUtils.createSession();
				try {
					Transaction tx = session.beginTransaction();
					// If neither radio button is selected, nothing is changed and the empty
					// transaction is committed.
					if (markAsTransferredRadioButton.isSelected()) {
						markInvoices(session);
						markVoidedInvoices(session);
					} else if (markAsNotTransferredRadioButton.isSelected()) {
						unMarkInvoices(session);
					}
					// The loops stop early on interrupt, but the rollback discards every change,
					// so a partly marked interval is never committed.
					if (interrupt) {
						tx.rollback();
					} else {
						tx.commit();
					}
				} finally {
					session.close();
				}

			}

			// Each row is [invoice number, order id, cancelled]. Every matching order gets a new
			// DummyProtelRequestReference, so the background query for unsent invoices no longer
			// selects it.
			private void markInvoices(Session session) {
				Query query = session
						.createQuery("SELECT i.number, so.id, i.cancelled FROM Invoice i JOIN i.order o, SalesOrder so "
								+ "WHERE o = so AND so.protelRequestReference IS NULL "
								+ DateTimeInterval.Hql.createDateIntervalCondition(
										"AND", dateTimeInterval,
										"i.documentTimestamp"));
				DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
				// The interrupt flag is checked before each row, so an interrupt stops the loop
				// within one row.
				for (Iterator iterator = query.iterate(); iterator.hasNext() && !interrupt;) {
					Object[] row = (Object[]) iterator.next();

					DocumentNumber invoiceNumber = (DocumentNumber) row[0];
					Long salesOrderId = (Long) row[1];
					Boolean cancelled = (Boolean) row[2];
					processedInvoices.add(invoiceNumber);
					SalesOrder salesOrder = (SalesOrder) session.get(
							SalesOrder.class, salesOrderId);
					salesOrder
							.setProtelRequestReference(new DummyProtelRequestReference());
					// A cancelled invoice also gets -1 as its cancellation number, so it is not
					// picked up later as a pending void.
					if (cancelled) {
						salesOrder.getProtelRequestReference()
								.setCancellationTransactionNumber(-1);
					}
					salesOrder.save(session);
				}
			}

			// Selects voided invoices whose order already has a reference without a cancellation
			// number, which is the same condition the background void query uses, and sets that
			// number to -1.
			private void markVoidedInvoices(Session session) {
				Query query = session
						.createQuery("SELECT i.number, pr.id FROM Invoice i JOIN i.order o, SalesOrder so " +
								"JOIN so.protelRequestReference pr " +
								"WHERE o = so AND i.cancelled = true " +
								"AND pr.cancellationTransactionNumber IS NULL "
								+ DateTimeInterval.Hql.createDateIntervalCondition(
										"AND", dateTimeInterval,
										"i.documentTimestamp"));
				DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
				for (Iterator iterator = query.iterate(); iterator.hasNext() && !interrupt;) {
					Object[] row = (Object[]) iterator.next();

					DocumentNumber invoiceNumber = (DocumentNumber) row[0];
					Long referenceId = (Long) row[1];
					processedInvoices.add(invoiceNumber);
					ProtelRequestReference reference = (ProtelRequestReference) session.get(ProtelRequestReference.class, referenceId);
					reference.setCancellationTransactionNumber(-1);
					reference.save(session);
				}
			}

			// Clears the reference on every order that has an invoice timestamped in the interval,
			// whether or not it was sent. Then it resets the cancellation number on references
			// linked to voids in the interval.
			private void unMarkInvoices(Session session) {
				Query query = session
						.createQuery("UPDATE SalesOrder so SET so.protelRequestReference = null WHERE EXISTS (SELECT 1 \n"
								+ "FROM Invoice i \n"
								+ "WHERE i.order.id = so.id \n"
								+ DateTimeInterval.Hql.createDateIntervalCondition(
										"AND", dateTimeInterval,
										"i.documentTimestamp") + ")");
				DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
				// executeUpdate writes straight to the database inside the transaction, so the
				// next update already sees these orders without a reference.
				unMarkUpdateCount = query.executeUpdate();
				
				// Clear unused references:
				query = session.createQuery("DELETE FROM ProtelRequestReference prr WHERE prr NOT IN (SELECT so.protelRequestReference FROM SalesOrder so)");
				
				// Orders with voids:
				query = session
						.createQuery("UPDATE ProtelRequestReference prr SET prr.cancellationTransactionNumber = null WHERE EXISTS (SELECT 1 \n"
								+ "FROM CancelInvoiceEvent cie \n"
								+ "JOIN cie.order o, SalesOrder so \n"
								+ "WHERE o.id = so.id \n"
								+ "AND so.protelRequestReference.id = prr.id \n"
								+ DateTimeInterval.Hql.createDateIntervalCondition(
										"AND", dateTimeInterval,
										"cie.timestamp") + ")");
				DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
				query.executeUpdate();
			}

			@Override
			public String getTitle() {
				return I18n.i18n("ChangeProtelReferencesOnOrders.RunningTitle", "Running ...");
			}

			@Override
			public String getMajorText() {
				return I18n.i18n("MarkOrdersAsTransferredToProtelForm.RunningMessage", "Marking orders ...");
			}

			@Override
			public String getMinorText() {
				return null;
			}

			@Override
			public boolean isMinorTextVisible() {
				return false;
			}

			@Override
			public void performAfterCompletion() {
				// In mark mode it shows the set size and up to 12 numbers; otherwise it shows the
				// order count from the unmark update. The radio button is read again here, not
				// taken from the start of the run.
				MgOptionPane.showMessageDialog(ChangeProtelReferencesOnOrders.this,
						"Change completed. \nProcessed invoices: " + 
					 (markAsTransferredRadioButton.isSelected() ? processedInvoices.size() + "\n(" + buildProcessedNumbersString() + ")" : unMarkUpdateCount));
				applyChangeButton.setEnabled(true);
			}

			// Passes the limit of 12 to StringUtils.build and appends "..." only when more than 12
			// invoices were processed, so 15 invoices end with "..." and 12 do not.
			private String buildProcessedNumbersString() {
				int limit = 12;
				return StringUtils.build(processedInvoices, ",", limit) + 
						(processedInvoices.size() > limit ? "..." : "");
			}
		});
	}

	@Override
	public void addActionListener(ActionListener actionListener) {
		// Listeners are kept in JComponent's shared listenerList under the ActionListener type,
		// the same key removeActionListener and fireActionPerformed use.
		this.listenerList.add(ActionListener.class, actionListener);
	}

 	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Builds one ACTION_PERFORMED event with the given command and passes the same event object to
	 * each listener registered under ActionListener.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this,
				ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList
				.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!! <<< DO NOT
	 * edit this method OR call it in your code!
	 * 
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// The grid has 3 rows and 3 columns: row 0 holds the action label and the radio panel, row
		// 1 the date label and the chooser spanning two columns, and row 2 the apply button in
		// column 1 and close in column 2.
		mainPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0),
				-1, -1));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Date interval:");
		mgLabel1.setZz_i18n("MarkOrdersAsTransferedToProtelForm.DateIntervalLabel");
		mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1,
				GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		dateIntervalChooser = new JDateIntervalTimeHideableChooser();
		mainPanel.add(dateIntervalChooser, new GridConstraints(1, 1, 1, 2,
				GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		closeButton = new JClose();
		mainPanel.add(closeButton, new GridConstraints(2, 2, 1, 1,
				GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		applyChangeButton = new MgButton();
		applyChangeButton.setText("Apply change");
		applyChangeButton.setZz_i18n("MarkOrdersAsTransferedToProtelForm.ApplyChangeButton");
		mainPanel.add(applyChangeButton, new GridConstraints(2, 1, 1, 1,
				GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_CAN_SHRINK
						| GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0),
				-1, -1));
		mainPanel.add(panel1, new GridConstraints(0, 1, 1, 1,
				GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_BOTH,
				GridConstraints.SIZEPOLICY_CAN_SHRINK
						| GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK
						| GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		markAsTransferredRadioButton = new MgRadioButton();
		// Mark as transferred is the preselected action.
		markAsTransferredRadioButton.setSelectedDefault(true);
		markAsTransferredRadioButton.setText("Mark as transfered");
		markAsTransferredRadioButton
				.setZz_i18n("MarkOrdersAsTransferredToProtelForm.MarkOrdersRadioButton");
		panel1.add(markAsTransferredRadioButton, new GridConstraints(0, 0, 1, 1,
				GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		markAsNotTransferredRadioButton = new MgRadioButton();
		markAsNotTransferredRadioButton.setText("Mark as NOT transfered");
		markAsNotTransferredRadioButton
				.setZz_i18n("MarkOrdersAsTransferredToProtelForm.UnmarkOrdersRadioButton");
		panel1.add(markAsNotTransferredRadioButton, new GridConstraints(0, 1, 1,
				1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Action:");
		mgLabel2.setZz_i18n("MarkOrdersAsTransferredToProtelForm.ActionTypeLabel");
		mainPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1,
				GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		// Links the date label to the chooser so the label refers to that component.
		mgLabel1.setLabelFor(dateIntervalChooser);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		// Returns the generated root panel; the constructor adds this same panel to this
		// component.
		return mainPanel;
	}
}
