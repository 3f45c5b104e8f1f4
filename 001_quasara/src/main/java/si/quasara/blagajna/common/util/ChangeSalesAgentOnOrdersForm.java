/*
 * Swing panel that moves a date range's sales orders and invoices from one user to another. When
 * the panel is shown, addNotify loads all users into two combo boxes through a form-level session,
 * and removeNotify closes that session. OK checks the input and starts a LongRunningTask, which
 * calls processChanges. processChanges runs two bulk HQL updates in one transaction of its own: it
 * reassigns the sales agent on orders and the user on invoices, then commits both together. The
 * Close button and the ActionComponent methods pass action events on to outside listeners.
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
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.JClose;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class ChangeSalesAgentOnOrdersForm extends JPanel implements ActionComponent {
    /**
     * Used only to fill the user combo boxes. It lives from addNotify to removeNotify, so the User
     * objects shown in the boxes come from this session.
     */
    private Session session;

    public ChangeSalesAgentOnOrdersForm() {
        super(new BorderLayout(5, 5));
        // Must run first because it creates the combo boxes, buttons and mainPanel that the
        // following lines use.
        $$$setupUI$$$();
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                process();
            }
        });
        closeButton.addActionListener(new ForwardingActionListener(this));
        // A single renderer instance is shared by both combo boxes and shows each user by the name
        // of their party.
        MgListCellRenderer<User> mgListCellRenderer = new MgListCellRenderer<User>() {
            @Override
            public String getDisplayedText(User value, int index) {
                return value.getParty().getName();
            }
        };
        fromUserField.setRenderer(mgListCellRenderer);
        toUserField.setRenderer(mgListCellRenderer);
        add(mainPanel);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        session = HibernateUtils.createSession();
        // Both boxes get the full user list from separate findAll calls, so any user can be picked
        // as source or target.
        fromUserField.addItems(UserDAO.getInstance(session).findAll());
        toUserField.addItems(UserDAO.getInstance(session).findAll());
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Closing this session detaches the users held in the combo boxes, which is why
        // processChanges fetches them again in its own session.
        session.close();
    }

    private void process() {
        final User fromUser = (User) fromUserField.getSelectedItem();
        final User toUser = (User) toUserField.getSelectedItem();
        final DateTimeInterval dateInterval = dateIntervalField.getDateTimeInterval();
        // Rejects a missing user, a missing interval, or the same user picked twice; for example,
        // choosing one user in both boxes shows the error and nothing is changed.
        if (fromUser == null || toUser == null || fromUser.equals(toUser) || dateInterval == null) {
            UserExceptionDialog.showError(this, I18n.i18n("Util.ChangeSalesAgentOnOrdersForm.InvalidDataMessage", "Please enter both users and the date interval!"));
            return;
        }
        LongRunningTaskUtils.runTask(this, new LongRunningTask() {
            @Override
            public void run(ProgressCallBack progressCallBack) {
                progressCallBack.updateProgress(null);
                // The three values are final so the anonymous task can capture them; progress is
                // reported once, with null, before the two bulk updates.
                processChanges(fromUser, toUser, dateInterval);
            }

            @Override
            public String getTitle() {
                return I18n.i18n("Util.ChangeSalesAgentOnOrdersForm.RunningTitle", "Transferring orders");
            }

            @Override
            public String getMajorText() {
                return I18n.i18n("Util.ChangeSalesAgentOnOrdersForm.RunningDescription", "Transferring orders from user {0} to user {1}",
                        fromUser.getParty().getName(), toUser.getParty().getName());
            }

            @Override
            public String getMinorText() {
                return I18n.i18n("Util.ChangeSalesAgentOnOrdersForm.RunningMessage", "Processing, please wait...");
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
     * Everything below shares one transaction, so the order and invoice updates are committed
     * together by the single tx.commit; the finally block closes the session even when a query
     * throws.
     */
    private void processChanges(User fromUser, User toUser, DateTimeInterval dateInterval) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // The users selected in the form belong to the form's session, so each one is passed
            // through HibernateUtils.loadInSession for this session before being used as a query
            // parameter.
            fromUser = HibernateUtils.loadInSession(session, fromUser);
            toUser = HibernateUtils.loadInSession(session, toUser);
            // Orders store their sales agent as a PartySummary, not as a User, so the target
            // user's party is wrapped with PartySummary.create and loaded in this session to be
            // used as the new value.
            PartySummary toUserPartySummary = HibernateUtils.loadInSession(session, PartySummary.create(toUser.getParty(), null));
            // Matches orders by party, not by user: an order qualifies when its current sales
            // agent's PartySummary points to the source user's party, it was created in the
            // interval, and its id also exists as a SalesOrder, so other order types are skipped.
            Query q = session.createQuery("UPDATE Order o SET o.salesAgent = :toUserPartySummary\n" +
                    "WHERE EXISTS (SELECT 1 FROM PartySummary ps WHERE o.salesAgent = ps AND ps.party = :fromUserParty) AND\n" +
                    "o.createdTimestamp BETWEEN :from AND :to AND\n" +
                    "EXISTS (SELECT 1 FROM SalesOrder so WHERE so.id = o.id)");
            q.setParameter("toUserPartySummary", toUserPartySummary);
            q.setParameter("fromUserParty", fromUser.getParty());
            q.setParameter("from", dateInterval.getFromDate());
            q.setParameter("to", dateInterval.getToDate());
            q.executeUpdate();
            // Invoices hold the User directly, so this update compares and sets the user itself
            // and filters on eventTimestamp, not on a creation time; it has no sales-order
            // condition, so any invoice of the source user in the interval is moved.
            q = session.createQuery("UPDATE Invoice i SET i.user = :toUser\n" +
                    "WHERE i.user = :fromUser AND i.eventTimestamp BETWEEN :from AND :to");
            q.setParameter("toUser", toUser);
            q.setParameter("fromUser", fromUser);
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
        // getListeners returns an array copy, so a listener that removes itself during dispatch
        // does not upset this loop.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

// UI Designer code

    private JPanel mainPanel;
    private JDateIntervalTimeHideableChooser dateIntervalField;
    private MgComboBox toUserField;
    private MgComboBox fromUserField;
    private JOk okButton;
    private JClose closeButton;

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // The grid is three rows by five columns. Row 0 holds From user (columns 0 and 1) and To
        // user (column 2, with its box spanning columns 3 and 4). Row 1 holds the interval
        // chooser, and row 2 holds OK and Close in columns 3 and 4.
        mainPanel.setLayout(new GridLayoutManager(3, 5, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Date interval:");
        mgLabel1.setZz_i18n("Util.ChangeSalesAgentOnOrders.DateIntervalLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalField = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalField, new GridConstraints(1, 1, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("From user:");
        mgLabel2.setZz_i18n("Util.ChangeSalesAgentOnOrders.FromUserLabel");
        mainPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("To user:");
        mgLabel3.setZz_i18n("Util.ChangeSalesAgentOnOrders.ToUserLabel");
        mainPanel.add(mgLabel3, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fromUserField = new MgComboBox();
        mainPanel.add(fromUserField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        toUserField = new MgComboBox();
        mainPanel.add(toUserField, new GridConstraints(0, 3, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okButton = new JOk();
        mainPanel.add(okButton, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        closeButton = new JClose();
        mainPanel.add(closeButton, new GridConstraints(2, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // setLabelFor ties each label to its field, so a label's mnemonic moves focus to that
        // field.
        mgLabel1.setLabelFor(dateIntervalField);
        mgLabel2.setLabelFor(fromUserField);
        mgLabel3.setLabelFor(toUserField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel that the constructor adds to this form.
        return mainPanel;
    }
}
