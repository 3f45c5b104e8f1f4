/*
 * Shows the current user's work-log event buttons on two pages and records the chosen event. The
 * first page holds the first four in-use event types, plus optional report buttons for this month
 * and last month. The second page holds the remaining types. Each event button stores its
 * WorkLogEventType as a client property, and one shared listener reads it back. That listener runs
 * open-order and till checks, records the event in one Hibernate transaction, then notifies
 * listeners registered through addActionListener and re-enables buttons by the currently valid
 * events. Report buttons stack a WorkTimeReportForm panel over the pages.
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

/**
 * Delovni cas.
 *
 */
public class WorkTimeForm extends JPanel {

    /**
     * Key under which each event button stores its WorkLogEventType; buttons without it
     * (navigation, overviews) are ignored when enabling is refreshed.
     */
    private static final String BUTTON_CLIENT_PROPERTY_NAME = "WorkLogEventType";
    /**
     * The basic range covers indexes 0 to 3 and the other range starts at 4, so the two pages
     * split the in-use list without overlap or gap; the basic range needs at least four types in
     * use.
     */
    private static final int BASIC_EVENTS_START_INDEX = 0;
    private static final int BASIC_EVENTS_END_INDEX = 4;
    private static final int OTHER_EVENTS_START_INDEX = 4;

    /**
     * Page one is the basic events panel and page two the other events panel, matching the order
     * the constructor adds them, which nextPage and prevPage rely on.
     */
    private MultiPagePanel multiPagePanel = new MultiPagePanel(false);
    private ActionListener actionListener = new EventButtonActionListener();
    /**
     * Report panels are added to this stack above the event pages and removed again by their close
     * button.
     */
    private JStackPanel stackPanel = new JStackPanel();
    private JPanel basicEventsPanel;
    private JPanel basicEventsButtonPanel;
    private JPanel otherEventsButtonPanel;
    private JPanel otherEventsPanel;

    /**
     * Konstruktor.
     *
     */
    public WorkTimeForm() {
        super(new BorderLayout());
        // Panels must exist before the add methods fill them, and the basic page must be added
        // first so it becomes page one.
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
        super.addNotify();
        // Deferred to the event queue so the sales interval check runs after the panel has been
        // attached, not during addNotify itself.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                SalesIntervalGuiUtils.checkIfSalesIntervalTooOld(null);
            }
        });
    }

    private void initializePanels() {
        basicEventsPanel = new JPanel(new BorderLayout(0, 20));
        // Zero rows means the grid grows as needed with two buttons per row.
        basicEventsButtonPanel = new JPanel(new GridLayout(0, 2, 10, 20));
        otherEventsPanel = new JPanel(new BorderLayout(0, 20));
        otherEventsButtonPanel = new JPanel(new GridLayout(0, 2, 10, 20));
    }

    private void addBasicButtonsPanel() {
        addEventButtonsToPanel(false, basicEventsButtonPanel);
        // Overview buttons share the grid with event buttons but carry no client property, so
        // refreshes leave them alone.
        if (OrganizationUnitSettings.getInstance().canShowWorkingTimeOverview()) {
            MgButton thisMonthOverviewButton = new MgButton(I18n.widgetI18n("WorkTimeForm.ThisMonthOverview",
                    "This month overview"),
                    Privilege.WORK_TIME_OVERVIEW);
            thisMonthOverviewButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    WorkTimeReportForm workTimeReportForm = new WorkTimeReportForm();
                    workTimeReportForm.showReportForThisMonth(stackPanel);
                }
            });
            basicEventsButtonPanel.add(thisMonthOverviewButton);
            MgButton lastMonthOverviewButton = new MgButton(I18n.widgetI18n("WorkTimeForm.LastMonthOverview",
                    "Last month overview"),
                    Privilege.WORK_TIME_OVERVIEW);
            lastMonthOverviewButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    WorkTimeReportForm workTimeReportForm = new WorkTimeReportForm();
                    workTimeReportForm.showReportForLastMonth(stackPanel);
                }
            });
            basicEventsButtonPanel.add(lastMonthOverviewButton);
        }

        MgButton otherEventsButton = new MgButton(I18n.widgetI18n("WorkTimeForm.ShowOtherEvents", "Show other events"));
        // The second page is always added, but without this setting its button is hidden, leaving
        // page two unreachable.
        otherEventsButton.setVisible(OrganizationUnitSettings.getInstance().isUseWorkLogZEPDSVA());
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
     * Picks the index range for the page, then makes one button per type in that range. For
     * example, with nine types in use, the other page covers indexes 4 to 8.
     */
    private void addEventButtonsToPanel(boolean showOtherEvents, JPanel buttonPanel) {
        List<WorkLogEventType> workLogEventTypes = WorkLogEventType.getValuesInUse();
        int startIndex;
        int endIndex;
        if (showOtherEvents) {
            startIndex = OTHER_EVENTS_START_INDEX;
            endIndex = workLogEventTypes.size();
        } else {
            startIndex = BASIC_EVENTS_START_INDEX;
            endIndex = BASIC_EVENTS_END_INDEX;
        }
        Set<WorkLogEventType> validEvents = getValidEvents();
        WorkLogEventType eventType;
        MgButton button;
        for (int i = startIndex; i < endIndex; i++) {
            eventType = workLogEventTypes.get(i);
            // Advanced types are skipped unless the unit uses the advanced work log, so a page can
            // hold fewer buttons than its index range.
            if (!eventType.isAdvanced() || OrganizationUnitSettings.getInstance().isUseWorkLogZEPDSVA()) {
                button = new MgButton();
                button.setText(eventType.toLocalizedString());
                button.putClientProperty(BUTTON_CLIENT_PROPERTY_NAME, eventType);
                button.addActionListener(actionListener);
                // A null set means invalid events are not prevented, so every button is enabled.
                button.setEnabled(validEvents == null || validEvents.contains(eventType));
                buttonPanel.add(button);
            }
        }
    }

    /**
     * Add ActionListener to the list.
     *
     * @param actionListener the ActionListener to add
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    /**
     * Remove ActionListener from the list.
     *
     * @param actionListener the ActionListener to remove
     */
    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Notifies all listeners that have registered interest for notification on this event type.
     *
     * @param event the action event
     */
    protected void fireActionPerformed(final ActionEvent event) {
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(event);
        }
    }

    /**
     * Vrne dogodke, ki lahko nastopijo na podlagi trenutnega stanja delovnega casa.
     *
     * @return valid events, or null if submitting invalid events is not prevented
     */
    public Set<WorkLogEventType> getValidEvents() {
        // Stays null unless the unit setting prevents invalid events; callers treat null as no
        // restriction.
        Set<WorkLogEventType> validEvents = null;
        if (OrganizationUnitSettings.getInstance().isSubmitOfInvalidWorkLogEventsPrevented()) {
            validEvents = WorkLogUtils.getValidEvents(User.currentUser());
        }
        return validEvents;
    }

    private class EventButtonActionListener implements ActionListener{

        @Override
        public void actionPerformed(ActionEvent e) {
            // The cast holds because this listener is attached only to event buttons created in
            // addEventButtonsToPanel.
            MgButton button = (MgButton) e.getSource();
            WorkLogEventType entryType = (WorkLogEventType) button.getClientProperty(BUTTON_CLIENT_PROPERTY_NAME);

            // Same check as in addNotify, but with this form as the dialog parent, run again
            // before every event is recorded.
            SalesIntervalGuiUtils.checkIfSalesIntervalTooOld(WorkTimeForm.this);

            // One session per click, closed in the finally block on every path, including aborts
            // and early returns.
            Session session = HibernateUtils.createSession();
            Transaction tx = null;
            try {
                User user = HibernateUtils.loadInSession(session, User.currentUser());
                // Clock-out is blocked only when the setting forbids it, selling is in progress
                // and the user still has open orders; this runs before any transaction exists.
                if (entryType == WorkLogEventType.CLOCK_OUT &&
                        !OrganizationUnitSettings.getInstance().isClockOutDespiteOpenedOrdersAllowed() &&
                        SalesIntervalManager.isSellingInProgress(session)) {
                    // selling is in progress, check for open orders
                    List<PosOrderTableEntry> openOrders = SalesOrderDAO.getInstance(session).
                            findOpenOrdersForUser(user, VatChangeManager.getInstance().forcePosToShowAllOpenOrders());
                    if (!openOrders.isEmpty()) {
                        // post appropriate warning message
                        MgButton showOpenOrdersButton = new MgButton(I18n.widgetI18n("PosForm.ShowOpenOrdersButton", "Show open orders"));
                        MgOptionPane.showDialog(
                                WorkTimeForm.this,
                                I18n.i18n("WorkTimeForm.CannotClockOutBecauseOfOpenOrders", "Due to remaining open orders, you are not allowed to clock out!"),
                                null,
                                MgOptionPane.MessageType.WARNING_MESSAGE,
                                showOpenOrdersButton,
                                showOpenOrdersButton);
                        // Assumes this form sits inside a PosForm; it switches that form to the
                        // user's open orders before aborting.
                        PosForm posForm = (PosForm) SwingUtilities.getAncestorOfClass(PosForm.class, WorkTimeForm.this);
                        posForm.showOrdersForm(SalesOrderDAO.Mode.MY_OPEN_ORDERS);
                        // The exception leaves through the finally block, which only closes the
                        // session because no transaction was started, and skips every event fired
                        // below.
                        throw new AbortActionException();
                    }
                }
                // The transaction starts only after the open-order check, so till changes and the
                // work-log event commit or roll back together.
                tx = session.beginTransaction();
                // Till acquisition on clock-in happens only if the user has no spare change for
                // this unit yet, the user handles the till on registration and the unit uses
                // tills.
                if (entryType == WorkLogEventType.CLOCK_IN && !userHasAcquiredChangeForCurrentOrganizationUnit(user)) {
                    if (user.isHandleTillOnWorktimeRegistration() && OrganizationUnitSettings.getInstance().isUseTills()) {
                        if (!TillUtils.acquireTill(user, WorkTimeForm.this, session)) {
                            MgOptionPane.showMessageDialog(
                                    WorkTimeForm.this,
                                    I18n.i18n("WorkTimeForm.NoTillSelectedMessage",
                                            "No till has been selected, worktime registration will not be applied."),
                                    I18n.i18n("WorkTimeForm.NoTillSelectedTitle", "No Till Selected"),
                                    MgOptionPane.MessageType.ERROR_MESSAGE);
                            // Leaves the transaction uncommitted. The finally block rolls it back
                            // and closes the session, and no events are fired.
                            return;
                        }
                    }
                } else if (entryType == WorkLogEventType.CLOCK_OUT && userHasAcquiredChangeForCurrentOrganizationUnit(user)) {
                    // On clock-out the till is returned whenever spare change is held for this
                    // unit, whatever the user's till-handling flag says.
                    if (!TillUtils.returnTill(user, WorkTimeForm.this, session)) {
                        MgOptionPane.showMessageDialog(
                                WorkTimeForm.this,
                                I18n.i18n("WorkTimeForm.TillNotReturnedMessage",
                                        "Till has not been returned, worktime registration will not be applied."),
                                I18n.i18n("WorkTimeForm.TillNotReturnedTitle", "Till Not Returned"),
                                MgOptionPane.MessageType.ERROR_MESSAGE);
                        return;
                    }
                }
                // Runs in the same session and transaction as the till step, so a failure here
                // rolls both back in the finally block.
                UserBusinessLogic.handleWorkLogEvent(user, entryType, session, button);
                tx.commit();
                // The user is refreshed only after commit so the globally held user reflects the
                // stored state before listeners react.
                Globals.getInstance().refreshUser();
                fireActionPerformed(new ActionEvent(WorkTimeForm.this, 0, "UsersChangeAcquireStatusChanged"));
            } finally {
                // Still active only after an early return or an exception, because a successful
                // commit ends the transaction.
                if (tx != null && tx.isActive()) {
                    tx.rollback();
                }
                session.close();
            }
            // Reached only when the try block completes normally, so till refusals and aborts fire
            // no events and leave the buttons unchanged.
            fireActionPerformed(new ActionEvent(WorkTimeForm.this, 0, "WorkLogEventLogged"));
            fireActionPerformed(new ActionEvent(WorkTimeForm.this, 0, "Close"));
            // Runs after the commit so enabling reflects the new state; for example, after
            // clock-in the valid set no longer includes clock-in.
            refreshEventButtons();
        }

        private void refreshEventButtons() {
            refreshButtonsPanel(basicEventsButtonPanel);
            refreshButtonsPanel(otherEventsButtonPanel);
        }

        private void refreshButtonsPanel(JPanel buttonPanel) {
            // Recomputed for each panel, so both pages follow the state stored by the commit
            // above.
            Set<WorkLogEventType> validEvents = getValidEvents();
            for (Component component : buttonPanel.getComponents()) {
                if (component instanceof MgButton) {
                    MgButton button = (MgButton) component;
                    WorkLogEventType eventType = (WorkLogEventType) button.getClientProperty(BUTTON_CLIENT_PROPERTY_NAME);
                    // The overview buttons in the same panel carry no event type and stay as they are.
                    if (eventType != null) {
                        button.setEnabled(validEvents == null || validEvents.contains(eventType));
                    }
                }
            }
        }
    }

    /**
     * Holding spare change for the current organization unit is what decides whether clock-in
     * acquires a till and clock-out returns one.
     */
    private boolean userHasAcquiredChangeForCurrentOrganizationUnit(User user) {
        return user.hasAcquiredSpareChange(Party.currentOrganizationUnit());
    }

}
