/*
 * Lists physical inventory revisions and adds row actions that close or reopen a revision, show
 * its differences, apply quick fixes, and push a revision to or pull it from an external revision
 * service. Each action reads the selected InventoryRevisionSummary and loads the matching
 * InventoryRevision, usually in a short-lived Hibernate session with its own transaction, and then
 * refreshes the list-session copy so the table row shows the new state.
 * enableOrDisableAdditionalButtons runs after each selection change and after each state change,
 * and updates button labels and enablement from the summary's closed and service-handled flags.
 * Revisions that the revision service handles are locked against local editing, closing,
 * difference display and quick fixes.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.DeleteAction;
import si.quasara.blagajna.common.gui.EditAction;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.common.workstation.dao.OrganizationUnitSettingsDAO;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.InventoryEventsValidator;
import si.quasara.blagajna.inventory.dao.InventoryRevisionDAO;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionCloseType;
import si.quasara.blagajna.inventory.data.InventoryRevisionSummary;
import si.quasara.blagajna.inventory.service.InventoryRevisionService;
import si.quasara.blagajna.inventory.service.InventoryRevisionServiceException;
import si.quasara.blagajna.inventory.service.ProductUpdater;
import si.quasara.blagajna.inventory.service.RevisionConverter;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.cloud.inventory.revision.ecr.v1.Revision;
import si.quasara.common.BusinessException;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.SimpleLongRunningTask;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;

public class PhysicalInventoriesForm extends JTableAndEditForm<PhysicalInventoryForm, InventoryRevisionSummary> {

    public static final Logger LOG = Logger.getLogger(InventoryUtils.class);

    /**
     * Both service actions are built in the constructor in every case, so
     * enableOrDisableAdditionalButtons can call setEnabled on them even when they are never added
     * to the table because the service is disabled.
     */
    private final SuperTableAction toInventoryRevisionServiceButton;
    private final SuperTableAction fromInventoryRevisionServiceButton;
    /**
     * Created lazily by handleAdd on first use and reused on later calls, together with addForm.
     */
    private MgDialog selectInventoryDialog;
    private MgButton showDifferencesButton;
    /**
     * One button toggles between closing and reopening; enableOrDisableAdditionalButtons swaps its
     * label to match the selected revision.
     */
    private MgButton closeInventoryButton = new MgButton(I18n.widgetI18n("PhysicalInventoriesForm.CloseInventoryButton", "Close inventory"));
    private AddPhysicalInventoryForm addForm;

    public PhysicalInventoriesForm() {
        super(I18n.i18n("PhysicalInventoriesForm.Title", "Physical inventories"), new JSuperTable(getTableColumnProviders()),
                new PhysicalInventoriesFilterForm(),
                true, true, true, true);

        // Closing an open revision checks the data lock, checks for duplicate events, checks the
        // timestamp and only then opens the dialog, so any exception from these checks aborts
        // before the user chooses a close type.
        this.closeInventoryButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                InventoryRevisionSummary summary = getSelectedData();
                if (summary == null) {
                    return;
                }
                // Rejects the action when the revision's timestamp falls in a locked period for
                // the current organization unit, before any session is opened.
                DataLockingUtils.assertNotLocked(Party.currentOrganizationUnit(), summary.getTimestamp());

                // This session must stay open while the close dialog runs, because the dialog's OK
                // handler passes it to closeInventoryRevision; the finally block closes it only
                // after the modal dialog returns.
                Session session = HibernateUtils.createSession();
                try {
                    InventoryRevision selectedInventoryRevision = summary.getDataObject(session);

                    if (selectedInventoryRevision.isClosed()) {
                        // A closed revision is reopened instead of closed, so this one button
                        // serves both directions.
                        reopen(summary, selectedInventoryRevision);
                    } else {
                        // Runs in its own session and transaction, separate from the session used
                        // for closing.
                        checkForDuplicates(summary);
                        selectedInventoryRevision.checkTimestampBeforeClosing();

                        final ClosePhysicalInventoryForm form = new ClosePhysicalInventoryForm(selectedInventoryRevision);
                        form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
                        // The dialog is modal, so setVisible below blocks until the user confirms
                        // or cancels, and the shared session is still open when the OK handler
                        // runs.
                        final MgDialog dialog = new MgDialog(PhysicalInventoriesForm.this,
                                I18n.i18n("ClosePhysicalInventoryForm.Title", "Close physical inventory"), true, form);
                        form.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Only the OK command closes the revision; any other command just
                                // disposes the dialog.
                                if ("OK".equals(e.getActionCommand())) {
                                    closeInventoryRevision(form.getSelectedCloseType(), session, selectedInventoryRevision, summary, form.getSelectedUser());
                                }
                                dialog.dispose();
                            }
                        });
                        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
                        dialog.setResizable(false);
                        dialog.setSizeAndPositionSaveable(false);
                        dialog.pack();
                        dialog.setVisible(true);
                    }
                    // Reached after a reopen or after the modal close dialog has returned, so
                    // labels reflect the revision's new closed state.
                    enableOrDisableAdditionalButtons();
                } finally {
                    session.close();
                }
            }
        });

        getSuperTable().addRowActionButton(closeInventoryButton);

        showDifferencesButton = new MgButton(I18n.widgetI18n("PhysicalInventoriesForm.ShowDifferencesButton", "Show differences"));
        showDifferencesButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                InventoryDifferencesForm form = new InventoryDifferencesForm();
                InventoryRevisionSummary summary = getSelectedData();
                // Loads the revision through the long-lived list session rather than a new one, so
                // the non-modal dialog can keep using the loaded object after this handler
                // returns.
                InventoryRevision data = summary.getDataObject(getListSession());
                form.setDataAndUpdateForm(data);
                form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
                MgDialog dialog = new MgDialog(PhysicalInventoriesForm.this,
                        I18n.i18n("PhysicallDifferencesForm.Title", "Inventory differences"), false, form);
                dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
                dialog.pack();
                dialog.setVisible(true);

            }
        });
        getSuperTable().addRowActionButton(showDifferencesButton);

        getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events while the selection is still being dragged, so buttons
                // update once per finished selection change.
                if (!e.getValueIsAdjusting()) {
                    enableOrDisableAdditionalButtons();
                }
            }
        });

        SuperTableAction quickUpdatesButton = new SuperTableAction(ActionGroup.EDIT,
                I18n.actionI18n("PhysicalInventoriesForm.QuickFixesAction", "Quick fixes",
                        "Alt Q", "Opens a form to enter set of inventory revision entries and adds them to selected inventory revision"),
                true, false, false) {

            @Override
            public void performAction(ActionEvent e) {
                // Quick fixes change revision entries, so they are refused for closed revisions
                // even if the action was triggered while enabled.
                if (getSelectedData().isClosed()) {
                    throw new UserException(I18n.i18n("PhysicalInventoriesForm.QuickFixesOnlyAllowedForOpenRevisions",
                            "Quick fixes can only be applied to open inventory revisions!"));
                }
                final InventoryRevisionQuickFixesForm form = new InventoryRevisionQuickFixesForm();
                form.setInventoryRevisionSummary(getSelectedData());
                OkCancelPanel okCancelPanel = new OkCancelPanel(form);
                final MgDialog dialog = new MgDialog(PhysicalInventoriesForm.this, I18n.i18n("InventoryRevisionQuickFixesForm.Title"), okCancelPanel);
                okCancelPanel.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if ("OK".equals(e.getActionCommand())) {
                            // Entries are written only on OK, and to the summary selected at that
                            // moment.
                            form.updateInventoryRevisionEntries(getSelectedData());
                        }
                        dialog.dispose();
                    }
                });
                dialog.setVisible(true);
            }

            @Override
            protected boolean shouldBeEnabled(JSuperTable table) {
                if (super.shouldBeEnabled(table)) {
                    InventoryRevisionSummary summary = getSelectedData();
                    // Enabled only for an open revision that the revision service does not handle,
                    // matching the guard in performAction.
                    return !summary.isClosed() && !summary.isHandledByRevisionService();
                }
                return false;
            }
        };
        getSuperTable().addRowAction(quickUpdatesButton);

        toInventoryRevisionServiceButton = new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("PhysicalInventoriesForm.ToInventoryRevisionService",
                "To Revision service", null, "Push revision to revision service for edit"), true, false, false) {

            @Override
            public void performAction(ActionEvent e) {
                InventoryRevisionSummary summary = getSelectedData();
                // Only open revisions may be sent; closed ones raise a user-facing error before
                // any confirmation is shown.
                if (summary.isClosed()) {
                    throw new UserException(
                            I18n.i18n("PhysicalInventoriesForm.ToInventoryRevisionServiceOnlyAllowedForOpenRevisions", "Only opened revisions can be altered on terminal!"));
                }
                MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(PhysicalInventoriesForm.this,
                        I18n.i18n("PhysicalInventoriesForm.ToInventoryRevisionService.Confirmation.Message", "Push revision to be altered on terminal?"),
                        I18n.i18n("PhysicalInventoriesForm.ToInventoryRevisionService.Confirmation.Title", "Inventory revision service"),
                        MgOptionPane.OptionType.YES_NO_OPTION);
                if (answer.equals(MgOptionPaneAnswer.YES)) {
                    Session session = HibernateUtils.createSession();
                    try {
                        // Reloads the revision by id in a fresh session instead of trusting the
                        // cached summary, so the service-handled check below sees current database
                        // state.
                        InventoryRevision revision = InventoryRevisionDAO.getInstance(session).findById(summary.getId(), true);
                        Party orgUnit = revision.getInventory().getOrganizationUnit();
                        // The organization unit that owns the revision's inventory must have
                        // service integration turned on, even when the service is enabled
                        // globally.
                        if (!OrganizationUnitSettings.get(orgUnit).isInventoryRevisionServiceIntegrated()) {
                            throw new UserException(I18n.i18n("PhysicalInventoriesForm.InventoryRevisionServiceNotEnabled",
                                    "Inventory revision service is not enabled for organization unit {0}", orgUnit.getName()));
                        }
                        // Guards against pushing the same revision twice, which would create a
                        // second remote revision.
                        if (revision.isHandledByInventoryRevisionService()) {
                            throw new UserException("Revision already handled by inventory revision service.");
                        }
                        LongRunningTaskUtils.runTask(PhysicalInventoriesForm.this, new SimpleLongRunningTask() {

                            @Override
                            public void run(ProgressCallBack progressCallBack) {
                                progressCallBack.updateProgress(null);
                                try {
                                    // The remote revision is created first; the local record is
                                    // marked as handled only after the service answers, so a
                                    // communication failure leaves the local revision unchanged.
                                    Revision response = InventoryRevisionService.getInstance().createRevision(revision, session);
                                    Transaction tx = session.beginTransaction();
                                    // Stores the remote id returned by the service; later pulls
                                    // and deletes work from the revision marked as handled by the
                                    // service.
                                    revision.setInventoryRevisionServiceId(response.getId());
                                    revision.setHandledByInventoryRevisionService(true);
                                    revision.save(session);
                                    tx.commit();
                                } catch (InventoryRevisionServiceException ex) {
                                    LOG.error("Error while pushing inventory to terminal", ex);
                                    // Communication failures are logged with their cause and shown
                                    // to the user with the service's message appended on a new
                                    // line.
                                    throw new UserException(
                                            I18n.i18n("PhysicalInventoriesForm.InventoryRevisionService.Error", "Communication error occurred.") + "\n" + ex.getMessage());
                                }
                            }

                            @Override
                            public String getTitle() {
                                return I18n.i18n("PhysicalInventoriesForm.ToTerminalTitle", "Inventory revision terminal");
                            }

                            @Override
                            public String getMajorText() {
                                return I18n.i18n("PhysicalInventoriesForm.ToTerminalText", "Sending data to terminal ...");
                            }

                            @Override
                            public void performAfterCompletion() {
                                MgOptionPane.showMessageDialog(PhysicalInventoriesForm.this,
                                        I18n.i18n("PhysicalInventoriesForm.ToTerminalCompleted", "Revision sent to terminal."));
                            }
                        });
                        // Refreshes the row and buttons, so that after a successful push the local
                        // edit and close actions become disabled.
                        refreshListAndObject(revision, summary);
                    } finally {
                        session.close();
                    }
                }
            }

            @Override
            protected boolean shouldBeEnabled(JSuperTable table) {
                if (super.shouldBeEnabled(table)) {
                    InventoryRevisionSummary summary = getSelectedData();
                    // Push is offered only for open revisions that are not yet handled by the
                    // service; pull is offered for the opposite case.
                    return !summary.isClosed() && !summary.isHandledByRevisionService();
                }
                return false;
            }
        };

        fromInventoryRevisionServiceButton = new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("PhysicalInventoriesForm.FromInventoryRevisionService",
                "Pull from Revision service", null, "Pull revision from revision service"), true, false, false) {

            @Override
            public void performAction(ActionEvent e) {
                InventoryRevisionSummary summary = getSelectedData();
                // Pulling applies only to open revisions; a closed revision is refused before the
                // session opens.
                if (summary.isClosed()) {
                    throw new UserException(
                            I18n.i18n("PhysicalInventoriesForm.FromInventoryRevisionServiceOnlyAllowedForOpenRevisions", "Only revisions handled by service can be pulled from it!"));
                }
                Session session = HibernateUtils.createSession();
                try {
                    InventoryRevision revision = InventoryRevisionDAO.getInstance(session).findById(summary.getId(), true);
                    // A revision that was never pushed has nothing to fetch, so it is rejected
                    // with an error.
                    if (!revision.isHandledByInventoryRevisionService()) {
                        throw new UserException("Revision is not handled by inventory revision service.");
                    }
                    LongRunningTaskUtils.runTask(PhysicalInventoriesForm.this, new SimpleLongRunningTask() {

                        // Cleared when applying the pulled data fails, so the success message is
                        // not shown after the error dialog.
                        boolean shouldDisplayFinalMessage = true;

                        @Override
                        public void run(ProgressCallBack progressCallBack) {
                            progressCallBack.updateProgress(null);
                            try {
                                // Fetches the remote revision, then reports 20% progress while
                                // local entries are updated and 100% when done.
                                Revision response = InventoryRevisionService.getInstance().getRevision(revision);
                                progressCallBack.updateProgress(20, I18n.i18n("PhysicalInventoriesForm.UpdatingLocalData", "Updating local entries ..."));
                                updateEntities(response);
                                progressCallBack.updateProgress(100);
                            } catch (InventoryRevisionServiceException ex) {
                                LOG.error("Error while pulling inventory from terminal", ex);
                                throw new UserException(
                                        I18n.i18n("PhysicalInventoriesForm.InventoryRevisionService.Error", "Communication error occurred.") + "\n" + ex.getMessage());
                            }
                        }

                        // Updates products first and then converts the remote revision into the
                        // local one, both in the same session as the loaded revision.
                        private void updateEntities(Revision response) {
                            try {
                                new ProductUpdater().update(response, session);
                                new RevisionConverter().apply(response, revision, session);
                            } catch (BusinessException e) {
                                LOG.warn(e.getMessage(), e);
                                MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(PhysicalInventoriesForm.this, I18n.i18n("PhysicalInventoriesForm.FromTerminalError",
                                        "Error while updating local data:\n{0}\n\nWould you like co un-conclude revision on terminal?", e.getLocalizedMessage()),
                                        I18n.i18n("PhysicalInventoriesForm.FromTerminalErrorTitle", "Error while pulling revision from terminal"),
                                        MgOptionPane.OptionType.YES_NO_OPTION);
                                if (answer == MgOptionPaneAnswer.YES) {
                                    try {
                                        // Only a failure of this remote call becomes a
                                        // UserException; declining the question just ends the pull
                                        // quietly.
                                        InventoryRevisionService.getInstance().unConcludeRevision(revision);
                                    } catch (InventoryRevisionServiceException ex) {
                                        LOG.error("Error while un-concluding revision on terminal", ex);
                                        throw new UserException(I18n.i18n("PhysicalInventoriesForm.InventoryRevisionService.UnConcludeError",
                                                "Error while un-concluding revision on terminal.") + "\n" + ex.getMessage());
                                    }
                                }
                                shouldDisplayFinalMessage = false;
                            }
                        }

                        @Override
                        public String getTitle() {
                            return I18n.i18n("PhysicalInventoriesForm.ToTerminalTitle", "Inventory revision terminal");
                        }

                        @Override
                        public String getMajorText() {
                            return I18n.i18n("PhysicalInventoriesForm.FromTerminalText", "Fetching data from terminal ...");
                        }

                        @Override
                        public void performAfterCompletion() {
                            if (shouldDisplayFinalMessage) {
                                MgOptionPane.showMessageDialog(PhysicalInventoriesForm.this,
                                        I18n.i18n("PhysicalInventoriesForm.FromTerminalCompleted", "Revision received."));
                            }
                        }
                    });
                    // Refreshes the list copy from the database so the table shows whatever the
                    // converter stored.
                    refreshListAndObject(revision, summary);
                } finally {
                    session.close();
                }
            }

            @Override
            protected boolean shouldBeEnabled(JSuperTable table) {
                if (super.shouldBeEnabled(table)) {
                    InventoryRevisionSummary summary = getSelectedData();
                    return !summary.isClosed() && summary.isHandledByRevisionService();
                }
                return false;
            }
        };

        // The two service row actions are shown only when the revision service is enabled in
        // organization unit settings; otherwise they stay built but hidden.
        if (OrganizationUnitSettingsDAO.getInstance(getListSession()).isInventoryRevisionServiceEnabled()) {
            getSuperTable().addRowAction(toInventoryRevisionServiceButton);
            getSuperTable().addRowAction(fromInventoryRevisionServiceButton);
        }

        // Called once the three buttons exist, so their initial state matches the initially
        // selected row, if any.
        enableOrDisableAdditionalButtons();
        getSuperTable().setRowDecorator(new TableRowDecorator() {

            @Override
            public Color getRowTextColor(int rowIndex, Object rowData) {
                InventoryRevisionSummary summary = (InventoryRevisionSummary) rowData;
                // A null color keeps the table's default text color; only revisions that overlap a
                // sales interval use the negative value color.
                return (summary.isOverlappingWithSalesInterval() ? AdvantikConstants.NEGATIVE_VALUE_COLUMN_COLOR : null);
            }
        });

        addTableFooterMessage("PhysicalInventoryEntriesForm.RedColorMessageExplanation",
                "Inventory is colored red, if it has date set within sales interval");

        setNavigationPanelVisible(false);
    }

    @Override
    protected EditAction createEditAction() {
        // Editing is disabled for revisions handled by the revision service, so changes are made
        // only on the service side while it owns the revision.
        return new EditAction(PhysicalInventoriesForm.this) {

            @Override
            protected boolean shouldBeEnabled(JSuperTable table) {
                InventoryRevisionSummary selectedInventory = getSelectedData();
                return super.shouldBeEnabled(table) && selectedInventory != null && !selectedInventory.isHandledByRevisionService();
            }
        };
    }

    /**
     * Called from the modal close dialog with the session opened by the close button handler,
     * which also closes it.
     */
    private void closeInventoryRevision(InventoryRevisionCloseType closeType, Session session, InventoryRevision selectedInventoryRevision, InventoryRevisionSummary summary,
            User user) {
        // Loads the revision and the chosen user into this session so close works on attached
        // instances.
        InventoryRevision myInventoryRevision = HibernateUtils.loadInSession(session, selectedInventoryRevision);
        Transaction tx = session.beginTransaction();
        myInventoryRevision.close(session, closeType, HibernateUtils.loadInSession(session, user));
        // Recalculation runs in the same transaction as the close, so either both the close and
        // the recomputed inventory are committed or neither is.
        InventoryUtils.recalculateInventory(session);
        tx.commit();
        // Validation of the revision's inventory events runs only after the commit, against the
        // closed state.
        InventoryEventsValidator.validateInventoryRevision(myInventoryRevision, session);
        // Passes the list-session instance, not the one loaded here, because refreshListAndObject
        // refreshes it through the list session.
        refreshListAndObject(summary.getDataObject(getListSession()), summary);
    }

    /**
     * Reloads the given entity in the list session from the database, copies its state into the
     * table's summary, redraws that row and re-evaluates buttons; the entity must be one loaded
     * through the list session.
     */
    private void refreshListAndObject(InventoryRevision selectedInventoryRevision, InventoryRevisionSummary summary) {
        getListSession().refresh(selectedInventoryRevision);
        summary.update(selectedInventoryRevision);
        getSuperTable().updateObject(summary);
        enableOrDisableAdditionalButtons();
    }

    /**
     * Runs inside its own transaction and session, which the finally block closes even when the
     * check throws; an exception from the check propagates and stops the close.
     */
    private void checkForDuplicates(InventoryRevisionSummary summary) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            InventoryRevision inventoryRevision = summary.getDataObject(session);
            inventoryRevision.checkForDuplicateInventoryEvents(session);
            tx.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Safe to call with no selection: only showDifferencesButton and closeInventoryButton are
     * touched then, and both end up disabled.
     */
    private void enableOrDisableAdditionalButtons() {
        InventoryRevisionSummary selectedInventory = getSelectedData();
        if (selectedInventory != null) {
            // Closed revisions get a View label on the edit action; null puts back the action's
            // default label for open revisions.
            getEditAction().setActionI18n(selectedInventory.isClosed()
                    ? I18n.actionI18n("PhysicalInventoriesForm.ViewAction", "Vi&ew", "control E", "View inventory")
                    : null);
            boolean handledByRevisionService = selectedInventory.isHandledByRevisionService();
            // Pull is enabled only for revisions that the service handles, and push only for ones
            // it does not handle.
            fromInventoryRevisionServiceButton.setEnabled(handledByRevisionService);
            toInventoryRevisionServiceButton.setEnabled(!handledByRevisionService);
            closeInventoryButton.setWidgetI18n(selectedInventory.isClosed()
                    ? I18n.widgetI18n("PhysicalInventoriesForm.OpenAgainButton", "Open again")
                    : I18n.widgetI18n("PhysicalInventoriesForm.CloseInventoryButton", "Close inventory"));
            // Overridden by the final statement below, which applies the same service-handled rule
            // and also covers the no-selection case.
            closeInventoryButton.setEnabled(!handledByRevisionService);
        }
        // Differences are hidden for service-handled revisions, whose local entries may differ
        // from the service's.
        showDifferencesButton.setEnabled(selectedInventory != null && !selectedInventory.isHandledByRevisionService());
        closeInventoryButton.setEnabled(selectedInventory != null && !selectedInventory.isHandledByRevisionService());
    }

    /**
     * Column order is fixed here: inventory, date, description, closed, close type, then
     * last-modified user and timestamp.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                getInventoryColumnProvider(),
                new PropertyPathTableColumnProvider("date", I18n.i18n("PhysicalInventoriesForm.DateColumn",
                        "Date"), Date.class, "timestamp"),
                new PropertyPathTableColumnProvider("description", I18n.i18n("PhysicalInventoriesForm.DescriptionColumn",
                        "Description"), String.class, "description"),
                new PropertyPathTableColumnProvider("closed", I18n.i18n("PhysicalInventoriesForm.ClosedColumn", "Closed"), Boolean.class, "closed"),
                getCloseTypeColumnProvider(),
                LastModifiedColumns.createLastModifiedByColumnProvider(),
                LastModifiedColumns.createLastModifiedTimestampColumnProvider());
    }

    /**
     * Returns null when there is only one inventory, so that position in the column list holds
     * null instead of a column.
     */
    private static PropertyPathTableColumnProvider getInventoryColumnProvider() {
        return InventoryUtils.hasMultipleInventories()
                ? new PropertyPathTableColumnProvider("inventoryName",
                        I18n.i18n("PhysicalInventoriesForm.InventoryColumn", "Inventory"), String.class, "inventoryName")
                : null;
    }

    /**
     * Returns null unless the global food-inventory-as-consumption setting is on; the close type
     * column is shown only under that setting.
     */
    private static PropertyPathTableColumnProvider getCloseTypeColumnProvider() {
        boolean isFoodInventoryAsSold = GlobalSettings.getInstance().isFoodInventoryAsConsumption();
        return isFoodInventoryAsSold
                ? new PropertyPathTableColumnProvider("closeType",
                        I18n.i18n("PhysicalInventoriesForm.CloseTypeColumn", "Close type"), InventoryRevisionCloseType.class, "closeType")
                : null;
    }

    @Override
    public void handleAdd() {
        // First call builds the inventory selection form and dialog and registers the listener;
        // later calls only reload the form's data from the list session before showing the same
        // dialog again.
        if (selectInventoryDialog == null) {
            addForm = new AddPhysicalInventoryForm(false);
            addForm.updateForm(getListSession());
            selectInventoryDialog = MgWidgetUtils.createDialog(PhysicalInventoriesForm.this,
                    I18n.i18n("AddPhysicalInventoryForm.Title", "Add Physical Inventory"), true, addForm);
            selectInventoryDialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
            addForm.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if ("OK".equals(e.getActionCommand())) {
                        selectInventoryDialog.dispose();
                        // After the user picks an inventory, the inherited add flow opens the edit
                        // form, and the decorator hands it the selection form before the form is
                        // updated, so the new revision uses that choice.
                        handleAdd(new EditFormDecoratorAdapter<PhysicalInventoryForm>() {

                            @Override
                            public void decorateBeforeUpdateForm(PhysicalInventoryForm physicalInventoryForm) {
                                physicalInventoryForm.setAddInventoryRevisionForm(addForm);
                            }
                        });
                    } else {
                        selectInventoryDialog.dispose();
                    }
                }
            });
        } else {
            addForm.updateForm(getListSession());
        }
        // These settings are reapplied on every call because the dialog object is reused across
        // adds.
        selectInventoryDialog.setSizeAndPositionSaveable(false);
        selectInventoryDialog.setResizable(false);
        selectInventoryDialog.pack();
        selectInventoryDialog.setVisible(true);
    }

    /**
     * Does nothing unless the revision exists and is closed, and nothing unless the user confirms
     * with OK in the hard-coded confirmation dialog.
     */
    public void reopen(InventoryRevisionSummary summary, InventoryRevision inventoryRevision) {
        if (inventoryRevision != null && inventoryRevision.isClosed()) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(PhysicalInventoriesForm.this,
                    "Izbrana inventura je bila že razknjižena. Ste prepričani, da jo želite spremeniti?",
                    "Pozor",
                    MgOptionPane.OptionType.OK_CANCEL_OPTION);

            if (answer == MgOptionPaneAnswer.OK) {
                Session session = HibernateUtils.createSession();
                try {
                    // Reopening and recalculating share one transaction in a fresh session, just
                    // as closing does.
                    InventoryRevision myInventoryRevision = HibernateUtils.loadInSession(session, inventoryRevision);
                    Transaction tx = session.beginTransaction();
                    myInventoryRevision.reopen(session);
                    InventoryUtils.recalculateInventory(session);
                    tx.commit();
                    // The list-session copy is refreshed so later actions read the reopened state;
                    // the summary itself is updated from the instance just committed.
                    getListSession().refresh(summary.getDataObject(getListSession()));
                    summary.update(myInventoryRevision);
                    getSuperTable().updateObject(summary);
                } finally {
                    session.close();
                }
            }
        }
    }

    @Override
    protected PhysicalInventoryForm createEditForm() {
        return new PhysicalInventoryForm();
    }

    @Override
    protected DeleteAction createDeleteAction() {
        // For service-handled revisions the remote revision is deleted first and the local service
        // id cleared; the inherited local delete runs only if those steps succeed.
        return new DeleteAction(this) {

            @Override
            public void performAction(ActionEvent e) {
                try {
                    InventoryRevisionSummary selectedRevisionSummary = getSelectedData();
                    if (selectedRevisionSummary != null && selectedRevisionSummary.isHandledByRevisionService()) {
                        Session session = HibernateUtils.createSession();
                        try {
                            InventoryRevision revision = selectedRevisionSummary.getDataObject(session);
                            // If the service refuses the delete, the exception skips both the
                            // local id reset and the local deletion, leaving the revision intact.
                            InventoryRevisionService.getInstance().deleteRevision(revision);
                            Transaction tx = session.beginTransaction();
                            // Clears the remote id in its own committed transaction before the
                            // inherited delete runs in the base action.
                            revision.setInventoryRevisionServiceId(null);
                            revision.save(session);
                            tx.commit();
                        } finally {
                            session.close();
                        }
                    }
                    super.performAction(e);
                } catch (InventoryRevisionServiceException ex) {
                    LOG.error("Error while deleting inventory from terminal", ex);
                    // A client error from the service adds a hint that the revision must first be
                    // concluded on the terminal; other failures show only the general deletion
                    // message.
                    throw new UserException(
                            I18n.i18n("PhysicalInventoriesForm.InventoryRevisionService.DeletionError", "Error while deleting inventory revision on terminal.")
                                    + (ex.isClientError()
                                            ? "\n" + I18n.i18n("PhysicalInventoriesForm.InventoryRevisionService.RevisionNotConcluded", "Please conclude revision on terminal first.")
                                            : ""));
                }
            }
        };
    }
}
