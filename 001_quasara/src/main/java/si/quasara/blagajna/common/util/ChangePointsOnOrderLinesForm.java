/*
 * Swing panel that, for a date interval the user picks, recalculates the points on every order
 * line of sales orders created in that interval, taking each line's points from its catalog
 * product. Pressing OK reads and checks the interval, then hands a LongRunningTask to
 * LongRunningTaskUtils. That task calls processChanges, which runs one bulk HQL update in a
 * short-lived session and transaction of its own. The Close button and the ActionComponent methods
 * pass action events on to outside listeners. addNotify and removeNotify open and close a separate
 * form-level session.
 */
package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class ChangePointsOnOrderLinesForm extends JPanel implements ActionComponent {
	/**
	 * Opened in addNotify and closed in removeNotify, so it exists only while the panel is in a
	 * displayable hierarchy; processChanges does not use it and opens its own session instead.
	 */
	private Session session;

	public ChangePointsOnOrderLinesForm() {
		super(new BorderLayout(5, 5));
		// Must run before the listener wiring below because it creates okButton, closeButton and
		// mainPanel; moving it later would make those lines throw a NullPointerException.
		$$$setupUI$$$();
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				process();
			}
		});
		// Close clicks go through a ForwardingActionListener built around this form, so listeners
		// registered with addActionListener can react to the Close button.
		closeButton.addActionListener(new ForwardingActionListener(this));
		new MgListCellRenderer<User>() {
			@Override
			public String getDisplayedText(User value, int index) {
				return value.getParty().getName();
			}
		};
		add(mainPanel);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Paired with removeNotify so that each add/remove cycle opens exactly one session and
		// closes it again; removeNotify assumes this ran first, otherwise session is still null.
		session = HibernateUtils.createSession();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		session.close();
	}

	/**
	 * A null interval shows an error and stops before any task is created; otherwise the update is
	 * wrapped in a LongRunningTask and started through LongRunningTaskUtils.runTask with this form
	 * as the owner component.
	 */
	private void process() {
		// Declared final because the anonymous LongRunningTask below captures it for both run and
		// getMajorText.
		final DateTimeInterval dateInterval = dateIntervalField.getDateTimeInterval();
		if (dateInterval == null) {
			UserExceptionDialog.showError(this, I18n.i18n("Util.ChangePointsOnOrderLinesForm.InvalidDataMessage", "Please date interval field!"));
			return;
		}
		LongRunningTaskUtils.runTask(this, new LongRunningTask() {
			@Override
			public void run(ProgressCallBack progressCallBack) {
				// Progress is reported only once, with null, because the work is a single
				// executeUpdate call with no steps to count.
				progressCallBack.updateProgress(null);
				processChanges(dateInterval);
			}

			@Override
			public String getTitle() {
				return I18n.i18n("Util.ChangePointsOnOrderLinesForm.RunningTitle", "Changing points on order lines");
			}

			@Override
			public String getMajorText() {
				// The placeholders {0} and {1} are filled with the interval's from and to dates.
				return I18n.i18n("Util.ChangePointsOnOrderLinesForm.RunningDescription", "Applying points from products to all orderlines created between {0} and {1}",
					dateInterval.getFromDate(), dateInterval.getToDate());
			}

			@Override
			public String getMinorText() {
				return I18n.i18n("Util.ChangePointsOnOrderLinesForm.RunningMessage", "Processing, please wait...");
			}

			@Override
			public boolean isMinorTextVisible() {
				return true;
			}

			@Override
			public void performAfterCompletion() {
			}
		});
	}

	/**
	 * Begins a transaction, runs one bulk update and commits; the finally block closes the session
	 * whether the update succeeds or throws.
	 */
	private void processChanges(DateTimeInterval dateInterval) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			// Every OrderLine whose order is a SalesOrder created in the interval gets its points
			// copied from its catalog product's salesAgentAwardPoints. BETWEEN includes both ends,
			// so an order created exactly at the to instant is also updated; lines of all other
			// orders are left alone.
			Query q = session.createQuery("UPDATE OrderLine ol SET ol.points = (SELECT cp.salesAgentAwardPoints FROM CatalogProduct cp WHERE cp.id = ol.catalogProduct.id) " +
				"\nWHERE EXISTS \n(SELECT 1 FROM SalesOrder so WHERE so.createdTimestamp BETWEEN :from AND :to AND so.id = ol.order.id)");
			q.setParameter("from", dateInterval.getFromDate());
			q.setParameter("to", dateInterval.getToDate());
			q.executeUpdate();
			tx.commit();
		} finally {
			session.close();
		}
	}

	// ActionComponent

	@Override
	public void addActionListener(ActionListener actionListener) {
		// listenerList is the EventListenerList that JPanel inherits from JComponent.
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		// getListeners returns an array copy, so a listener can remove itself during dispatch
		// without upsetting this loop.
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	// UI Designer code

	private JPanel mainPanel;
	private JDateIntervalTimeHideableChooser dateIntervalField;
	private JOk okButton;
	private JClose closeButton;

	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// The grid is two rows by five columns. Row 0 holds the label and the interval chooser,
		// which spans columns 1 to 4; row 1 holds OK in column 3 and Close in column 4.
		mainPanel.setLayout(new GridLayoutManager(2, 5, new Insets(0, 0, 0, 0), -1, -1));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Date interval:");
		mgLabel1.setZz_i18n("Util.ChangePointsOnOrderLines.DateIntervalLabel");
		mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		dateIntervalField = new JDateIntervalTimeHideableChooser();
		mainPanel.add(dateIntervalField, new GridConstraints(0, 1, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		okButton = new JOk();
		mainPanel.add(okButton, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		closeButton = new JClose();
		mainPanel.add(closeButton, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		mgLabel1.setLabelFor(dateIntervalField);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		// Returns the same panel that the constructor adds to this form.
		return mainPanel;
	}
}
