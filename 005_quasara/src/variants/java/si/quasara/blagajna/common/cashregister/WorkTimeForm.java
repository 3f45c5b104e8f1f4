/*
 * Builds a two-page panel of work-log event buttons and records the event a user clicks. The first
 * page holds the first four WorkLogEventType constants plus the monthly overview buttons. The
 * second page holds the remaining constants and is reachable only when advanced work-log entries
 * are enabled. A click loads the current user into a new Hibernate session and may block clock-out
 * while the user has open orders. It may also acquire or return a till, then records the event and
 * commits. Registered listeners are then notified and button enablement is recomputed from
 * getValidEvents.
 */
package si.quasara.blagajna.common.cashregister;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.MultiPagePanel;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.sale.gui.SalesIntervalGuiUtils;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.user.UserBusinessLogic;
import si.quasara.blagajna.user.WorkLogUtils;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.AbortActionException;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.gui.panel.MarginHungryPanel;
import si.quasara.common.hibernate.HibernateUtils;

public class WorkTimeForm extends JPanel {

    /**
     * Client property key under which each event button stores its WorkLogEventType; the shared
     * listener and refreshButtonsPanel read it back.
     */
    private static final String BUTTON_CLIENT_PROPERTY_NAME = "WorkLogEventType";

    /**
     * Indices into WorkLogEventType.values(), so ordinals 0 to 3 land on the basic page and
     * ordinal 4 up to the last on the other page; reordering the enum constants moves buttons
     * between pages.
     */
    private static final int BASIC_EVENTS_START_INDEX = 0;
    private static final int BASIC_EVENTS_END_INDEX = 4;
    private static final int OTHER_EVENTS_START_INDEX = 4;
    private static final int OTHER_EVENTS_END_INDEX = WorkLogEventType.values().length;

    /**
     * Pages are added basic first, then other, so nextPage and prevPage switch between exactly
     * these two.
     */
    private MultiPagePanel multiPagePanel = new MultiPagePanel(false);
    /**
     * One listener instance serves every event button and tells them apart by the client property,
     * not by the source object.
     */
    private ActionListener actionListener = new EventButtonActionListener();
    /**
     * Handed to WorkTimeReportForm when a monthly overview is shown.
     */
    private JStackPanel stackPanel = new JStackPanel();

    private JPanel basicEventsPanel;
    private JPanel basicEventsButtonPanel;
    private JPanel otherEventsButtonPanel;
    private JPanel otherEventsPanel;

    public WorkTimeForm() {
        super(new BorderLayout());

        // Must run before the add methods, which fill these panels; the order of the two add calls
        // fixes the page order.
        initializePanels();

        addBasicButtonsPanel();
        addOtherEventsButtonsPanel();

        stackPanel.add(multiPagePanel);

        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.add(stackPanel);

        JPanel marginHungryPanel = new MarginHungryPanel(panel, 70, 60);
        add(marginHungryPanel);
    }

    @Override
    public void addNotify() {
        // Deferred with invokeLater so the sales-interval check runs after super.addNotify has
        // attached this form, not during it.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                SalesIntervalGuiUtils.checkIfSalesIntervalTooOld(WorkTimeForm.this);
            }
        });
        super.addNotify();
    }

    private void initializePanels() {
        basicEventsPanel = new JPanel(new BorderLayout(0, 20));
        // Zero rows lets the grid grow downward in two columns as buttons are added.
        basicEventsButtonPanel = new JPanel(new GridLayout(0, 2, 10, 20));
        otherEventsPanel = new JPanel(new BorderLayout(0, 20));
        otherEventsButtonPanel = new JPanel(new GridLayout(0, 2, 10, 20));
    }

    private void addBasicButtonsPanel() {
        // Event buttons are added before the overview buttons, so they occupy the first grid
        // cells.
        addEventButtonsToPanel(false, basicEventsButtonPanel);

        MgButton thisMonthOverviewButton = new MgButton(
                I18n.widgetI18n("WorkTimeForm.ThisMonthOverview", "This month overview"), Privilege.WORK_TIME_OVERVIEW);
        // Each click creates a new WorkTimeReportForm; no report form is kept between clicks.
        thisMonthOverviewButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                WorkTimeReportForm workTimeReportForm = new WorkTimeReportForm();
                workTimeReportForm.showReportForThisMonth(stackPanel);
            }
        });
        basicEventsButtonPanel.add(thisMonthOverviewButton);

        MgButton lastMonthOverviewButton = new MgButton(
                I18n.widgetI18n("WorkTimeForm.LastMonthOverview", "Last month overview"), Privilege.WORK_TIME_OVERVIEW);
        lastMonthOverviewButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                WorkTimeReportForm workTimeReportForm = new WorkTimeReportForm();
                workTimeReportForm.showReportForLastMonth(stackPanel);
            }
        });
        basicEventsButtonPanel.add(lastMonthOverviewButton);

        MgButton otherEventsButton = new MgButton(I18n.widgetI18n("WorkTimeForm.ShowOtherEvents", "Show other events"));
        // The other-events page is always added, but without this visible button there is no way
        // to navigate to it.
        otherEventsButton.setVisible(OrganizationUnitSettings.getInstance().isUseAdvancedWorkLogEntries());
        otherEventsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                multiPagePanel.nextPage();
            }
        });
        basicEventsPanel.add(otherEventsButton, BorderLayout.SOUTH);
        basicEventsPanel.add(basicEventsButtonPanel, BorderLayout.CENTER);
        multiPagePanel.addPage(basicEventsPanel);
    }

    private void addOtherEventsButtonsPanel() {
        addEventButtonsToPanel(true, otherEventsButtonPanel);

        MgButton basicEventsButton = new MgButton(I18n.widgetI18n("WorkTimeForm.ShowBasicEvents", "Show basic events"));
        basicEventsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                multiPagePanel.prevPage();
            }
        });
        otherEventsPanel.add(basicEventsButton, BorderLayout.SOUTH);
        otherEventsPanel.add(otherEventsButtonPanel, BorderLayout.CENTER);
        multiPagePanel.addPage(otherEventsPanel);
    }

    /**
     * Chooses the ordinal range by page, skips advanced types when the organization unit does not
     * use advanced entries, and enables each button from one getValidEvents call. Example: if
     * getValidEvents returns a set holding only CLOCK_OUT, the CLOCK_IN button is still added but
     * disabled; if it returns null, every added button is enabled.
     */
    private void addEventButtonsToPanel(boolean showOtherEvents, JPanel buttonPanel) {
        int startIndex;
        int endIndex;
        if (showOtherEvents) {
            startIndex = OTHER_EVENTS_START_INDEX;
            endIndex = OTHER_EVENTS_END_INDEX;
        } else {
            startIndex = BASIC_EVENTS_START_INDEX;
            endIndex = BASIC_EVENTS_END_INDEX;
        }

        Set<WorkLogEventType> validEvents = getValidEvents();
        for (int i = startIndex; i < endIndex; i++) {
            WorkLogEventType eventType = WorkLogEventType.values()[i];
            if (eventType.isAdvanced() && !OrganizationUnitSettings.getInstance().isUseAdvancedWorkLogEntries()) {
                continue;
            }
            MgButton button = new MgButton();
            button.setText(eventType.toLocalizedString());
            button.putClientProperty(BUTTON_CLIENT_PROPERTY_NAME, eventType);
            button.addActionListener(actionListener);
            button.setEnabled(validEvents == null || validEvents.contains(eventType));
            buttonPanel.add(button);
        }
    }

    /**
     * Listeners are kept in the inherited listenerList and are notified only through
     * fireActionPerformed.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(ActionEvent event) {
        // Calls each listener synchronously on the current thread.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(event);
        }
    }

    /**
     * Returns null when the prevention setting is off, meaning no restriction; callers treat null
     * as enable everything.
     */
    public Set<WorkLogEventType> getValidEvents() {
        Set<WorkLogEventType> validEvents = null;
        if (OrganizationUnitSettings.getInstance().isSubmitOfInvalidWorkLogEventsPrevented()) {
            validEvents = WorkLogUtils.getValidEvents(User.currentUser());
        }
        return validEvents;
    }

    private class EventButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The source is an event button from addEventButtonsToPanel, since this listener is
            // attached only there.
            MgButton button = (MgButton) e.getSource();
            WorkLogEventType entryType = (WorkLogEventType) button.getClientProperty(BUTTON_CLIENT_PROPERTY_NAME);

            Session session = HibernateUtils.createSession();
            try {
                // Loaded into this session so the till calls and handleWorkLogEvent work on an
                // entity the transaction tracks.
                User user = (User) HibernateUtils.loadInSession(session, User.currentUser());
                // Open orders are queried only when all three hold: the event is clock-out, the
                // setting forbids clocking out with open orders, and selling is in progress.
                if (entryType == WorkLogEventType.CLOCK_OUT &&
                        !OrganizationUnitSettings.getInstance().isClockOutDespiteOpenedOrdersAllowed() &&
                        SalesIntervalManager.isSellingInProgress(session)) {

                    List<PosOrderTableEntry> openOrders = SalesOrderDAO.getInstance(session).
                            findOpenOrdersForUser(user, VatChangeManager.getInstance().forcePosToShowAllOpenOrders());
                    if (!openOrders.isEmpty()) {

                        MgButton showOpenOrdersButton = new MgButton(
                                I18n.widgetI18n("PosForm.ShowOpenOrdersButton", "Show open orders"));
                        MgOptionPane.showDialog(WorkTimeForm.this,
                                I18n.i18n("WorkTimeForm.CannotClockOutBecauseOfOpenOrders",
                                        "Due to remaining open orders, you are not allowed to clock out!"), null,
                                MgOptionPane.MessageType.WARNING_MESSAGE,
                                showOpenOrdersButton, showOpenOrdersButton);

                        // After the warning is closed, the enclosing PosForm switches to the
                        // user's open orders.
                        PosForm posForm = (PosForm) SwingUtilities.getAncestorOfClass(PosForm.class, WorkTimeForm.this);
                        posForm.showOrdersForm(SalesOrderDAO.Mode.MY_OPEN_ORDERS);

                        // Aborts before any transaction is started; finally still closes the
                        // session, and no listener events fire and buttons are not refreshed.
                        throw new AbortActionException();
                    }
                }

                // The transaction begins only after the clock-out check has passed.
                Transaction tx = session.beginTransaction();

                // Till handling applies only to users flagged for it: clock-in acquires a till
                // when no change is held for the current organization unit, and clock-out returns
                // it when change is held.
                if (user.isHandleTillOnWorktimeRegistration()) {
                    if (entryType == WorkLogEventType.CLOCK_IN && !userHasAcquiredChangeForCurrentOrganizationUnit(user)) {
                        if (!TillUtils.acquireTill(user, WorkTimeForm.this, session)) {
                            MgOptionPane.showMessageDialog(WorkTimeForm.this,
                                    I18n.i18n("WorkTimeForm.NoTillSelectedMessage",
                                            "No till has been selected, worktime registration will not be applied."),
                                    I18n.i18n("WorkTimeForm.NoTillSelectedTitle", "No Till Selected"),
                                    MgOptionPane.MessageType.ERROR_MESSAGE);
                            // Returning here leaves the transaction uncommitted; the session is
                            // closed in finally and the event is not recorded.
                            return;
                        }
                    } else if (entryType == WorkLogEventType.CLOCK_OUT &&
                            userHasAcquiredChangeForCurrentOrganizationUnit(user)) {
                        if (!TillUtils.returnTill(user, WorkTimeForm.this, session)) {
                            MgOptionPane.showMessageDialog(WorkTimeForm.this,
                                    I18n.i18n("WorkTimeForm.TillNotReturnedMessage",
                                            "Till has not been returned, worktime registration will not be applied."),
                                    I18n.i18n("WorkTimeForm.TillNotReturnedTitle", "Till Not Returned"),
                                    MgOptionPane.MessageType.ERROR_MESSAGE);
                            return;
                        }
                    }
                }

                UserBusinessLogic.handleWorkLogEvent(user, entryType, session, button);

                tx.commit();
                // Runs after commit and before refreshEventButtons, which recomputes valid events
                // from User.currentUser().
                Globals.getInstance().refreshUser();

                // Fired inside try, after a successful commit but before the session closes.
                fireActionPerformed(new ActionEvent(WorkTimeForm.this, 0, "UsersChangeAcquireStatusChanged"));
            } finally {
                session.close();
            }
            // Listeners receive WorkLogEventLogged, then Close; buttons are refreshed only after
            // both.
            fireActionPerformed(new ActionEvent(WorkTimeForm.this, 0, "WorkLogEventLogged"));
            fireActionPerformed(new ActionEvent(WorkTimeForm.this, 0, "Close"));
            refreshEventButtons();
        }

        private void refreshEventButtons() {
            refreshButtonsPanel(basicEventsButtonPanel);
            refreshButtonsPanel(otherEventsButtonPanel);
        }

        private void refreshButtonsPanel(JPanel buttonPanel) {
            Set<WorkLogEventType> validEvents = getValidEvents();
            // The overview buttons are MgButtons without the client property, so the null check
            // below skips them.
            for (Component component : buttonPanel.getComponents()) {
                if (!(component instanceof MgButton)) {
                    continue;
                }
                MgButton button = (MgButton) component;
                WorkLogEventType eventType = (WorkLogEventType) button.getClientProperty(BUTTON_CLIENT_PROPERTY_NAME);
                if (eventType == null) {
                    continue;
                }
                button.setEnabled(validEvents == null || validEvents.contains(eventType));
            }
        }
    }

    /**
     * Checks spare change only for the current organization unit, not for any unit.
     */
    private boolean userHasAcquiredChangeForCurrentOrganizationUnit(User user) {
        return user.hasAcquiredSpareChange(Party.currentOrganizationUnit());
    }
}
