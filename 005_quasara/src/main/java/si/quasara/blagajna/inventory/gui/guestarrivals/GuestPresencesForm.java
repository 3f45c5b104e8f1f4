/*
 * Lists guest presences in a filterable table with an edit form and adds two row action buttons.
 * The leaving button sets the current time as the end of the selected presence's date interval
 * inside a Hibernate transaction, then reruns the filter search. The report button reads an output
 * path from configuration and runs EGostTask in the background. That task loads summaries from
 * EGostAdvantikDataSource, writes them to the file with header values from
 * OrganizationUnitSettings and runs the EGost program. Afterwards it offers to mark the guests
 * registered through the same data source instance. A selection listener enables the leaving
 * button only while a row is selected.
 */
package si.quasara.blagajna.inventory.gui.guestarrivals;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.SortOrder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.egost.EGostWriter;
import si.quasara.blagajna.egost.data.EGostAdvantikDataSource;
import si.quasara.blagajna.inventory.data.GuestPresence;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;

public class GuestPresencesForm extends JTableAndEditForm<GuestPresenceForm, GuestPresenceSummary>
{
    /**
     * Kept as a field so enableOrDisableAdditionalButtons can toggle it after construction; the
     * report button stays a local because its enabled state is never changed.
     */
    private MgButton leavingButton =
            new MgButton(I18n.widgetI18n("GuestPresencesForm.GuestLogoutButton", "Guest leaving"));

    public static final Logger LOG = Logger.getLogger(GuestPresencesForm.class);

    public GuestPresencesForm()
    {
        super(I18n.i18n("GuestPresencesForm.Title", "Guest presences"),
              new JSuperTable(getTableColumnProviders()), new GuestPresencesFilterForm(), true,
              false, true, true);

        leavingButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // With no row selected this is null and the click does nothing.
                GuestPresenceSummary summary = getSelectedData();
                if (summary != null)
                {
                    // The session is closed in the finally block on every path, including the
                    // early return below and any exception thrown while updating.
                    Session session = HibernateUtils.createSession();
                    try
                    {
                        Transaction tx = session.beginTransaction();

                        // The entity is reloaded inside this session so that the change made to it
                        // below is written when the transaction commits.
                        GuestPresence presence = summary.getDataObject(session);
                        if (presence == null)
                        {
                            // The presence no longer exists, so the table is reloaded instead.
                            tx.rollback();
                            // Rerunning the search drops the vanished row from the table instead
                            // of reporting an error.
                            getFilter().doSearch();
                            return;
                        }
                        Date now = new Date();
                        // Only the end of the interval changes: a presence checked in at 14:00 and
                        // closed at 10:00 the next morning becomes 14:00 to 10:00, with the
                        // original start kept.
                        presence.setDateInterval(
                                new DateTimeInterval(
                                        presence.getDateInterval().getFromDate(), now));

                        // Called before the commit, so any writes it makes through this session
                        // belong to the same transaction.
                        summary.updateDateInterval(presence, session);

                        tx.commit();

                        // The search runs only after the commit, so the reloaded table shows the
                        // new check-out time.
                        getFilter().doSearch();
                    }
                    finally
                    {
                        session.close();
                    }
                }
            }
        });
        getSuperTable().addRowActionButton(leavingButton);

        MgButton policeReportButton =
                new MgButton(I18n.widgetI18n("GuestPresencesForm.PoliceReportButton", "Police report"));

        // send data to police

        policeReportButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String file = Configuration.getProperty("GuestPresencesOutputFilename");
                // Without the property no task is started; the UserException is thrown straight
                // from the click handler.
                if (file == null)
                {
                    throw new UserException(I18n.i18n("GuestPresencesForm.GuestPresencesOutputFilenameNotSpecified",
                                                      "Running EGost program is not enabled. Please set 'GuestPresencesOutputFilename' in the configuration file."));
                }
                else
                {
                    LongRunningTaskUtils.runTask(GuestPresencesForm.this, new EGostTask(file), 0L);
                }
            }
        });

        getSuperTable().addRowActionButton(policeReportButton);

        // Listens on the view selection model, so sorting the table does not change which row
        // counts as selected.
        getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Adjusting events fire repeatedly while the selection is being dragged; only the
                // final state updates the button.
                if (!e.getValueIsAdjusting())
                {
                    enableOrDisableAdditionalButtons();
                }
            }
        });

        // Sets the initial state: with nothing selected yet, the leaving button starts disabled.
        enableOrDisableAdditionalButtons();
    }

    private void enableOrDisableAdditionalButtons()
    {
        GuestPresenceSummary presence = getSelectedData();
        leavingButton.setEnabled(presence != null);
    }

    /** Returns a list of columns to be shown on table. */
    private static List<? extends TableColumnProvider> getTableColumnProviders()
    {
        // Of all the columns, only the check-in column is given SortOrder.ASCENDING; each first
        // argument matches the property path read from the row object.
        return Arrays.asList(
                new PropertyPathTableColumnProvider("number",
                                                    I18n.i18n("GuestPresencesForm.NumberColumn",
                                                              "Number"), Long.class, "number"),
                new PropertyPathTableColumnProvider("dateInterval.fromDate",
                                                    I18n.i18n("GuestPresencesForm.DateColumn",
                                                              "Check-in"), Date.class,
                                                    "dateInterval.fromDate",
                                                    SortOrder.ASCENDING),
                new PropertyPathTableColumnProvider("dateInterval.toDate",
                                                    I18n.i18n("GuestPresencesForm.DateToColumn",
                                                              "Check-out"), Date.class,
                                                    "dateInterval.toDate"),
                new PropertyPathTableColumnProvider("guestName",
                                                    I18n.i18n("GuestPresencesForm.GuestColumn",
                                                              "Guest"), String.class, "guestName"),
                new PropertyPathTableColumnProvider("registeredOn",
                                                    I18n.i18n("GuestPresencesForm.RegisteredOnColumn",
                                                              "Registered"), Date.class,
                                                    "registeredOn"),
                new PropertyPathTableColumnProvider("servicePointName",
                                                    I18n.i18n("GuestPresencesForm.ServicePointColumn",
                                                              "Service point"), String.class,
                                                    "servicePointName"),
                new PropertyPathTableColumnProvider("guestAddress",
                                                    I18n.i18n("GuestPresencesForm.GuestAddress",
                                                              "Guest address"), String.class,
                                                    "guestAddress"));
    }

    @Override
    protected GuestPresenceForm createEditForm()
    {
        return new GuestPresenceForm();
    }

    /** Task for sending data to police! */
    private class EGostTask implements LongRunningTask
    {
        /**
         * Assigned in run and read in performAfterCompletion, so run must have reached the
         * assignment before completion handling uses it.
         */
        private List<GuestPresenceSummary> presenceSummaries;
        /**
         * 0 while summaries are loaded, 1 once writing and running the program have started;
         * getMajorText reads it to pick the progress message.
         */
        private int stage;

        private final String file;
        /**
         * Kept so markGuestsRegistered acts through the same instance that produced the exported
         * summaries.
         */
        private EGostAdvantikDataSource eGostAdvantikDataSource;

        public EGostTask(String file)
        {
            this.file = file;
            this.stage = 0;
        }

        @Override
        public void run(ProgressCallBack progressCallBack)
        {
            progressCallBack.updateProgress(null);

            eGostAdvantikDataSource = new EGostAdvantikDataSource();
            presenceSummaries = eGostAdvantikDataSource.getSummaries();

            try
            {
                // An empty list skips the whole export: no file is written, the program is not run
                // and stage stays 0.
                if (!presenceSummaries.isEmpty())
                {
                    stage = 1;

                    OrganizationUnitSettings settings =
                            OrganizationUnitSettings.getInstance();
                    EGostWriter eGostWriter =
                            new EGostWriter(new File(file), settings.getGuestPresenceHeaderName(),
                                            settings.getGuestPresenceHeaderCity(),
                                            settings.getGuestPresenceHeaderAddress());
                    // The file is written completely before the program is started, since the
                    // program is run after the data is in place.
                    eGostWriter.writeToFile(presenceSummaries);

                    // Runs only if writeToFile returned without an IOException.
                    eGostWriter.runEGostProgram();
                }
            }
            catch (IOException ex)
            {
                //noinspection ThrowableResultOfMethodCallIgnored
                throw new UserException(ex,
                                        I18n.i18n("GuestPresencesForm.WritingException",
                                                  "Error writing to '{0}'!", new Object[] { file }));
            }
        }

        @Override
        public String getTitle()
        {
            return I18n.i18n("GuestPresencesForm.ExportingDataTitle", "Preparing to send...");
        }

        @Override
        public String getMajorText()
        {
            // Reflects the stage reached in run: for example, after writing has begun stage is 1
            // and the text becomes "Sending Data".
            return stage == 0 ? I18n.i18n("GuestPresencesForm.ExportingDataMessage", "Exporting Data") :
                   I18n.i18n("GuestPresencesForm.SendingDataMessage", "Sending Data");
        }

        @Override
        public String getMinorText()
        {
            return null;
        }

        @Override
        public boolean isMinorTextVisible()
        {
            return false;
        }

        @Override
        public void performAfterCompletion()
        {
            // An empty result gives only an information message; otherwise the guests are marked
            // registered only when the user answers YES, and any other answer leaves them
            // unchanged.
            if (presenceSummaries.isEmpty())
            {
                MgOptionPane.showMessageDialog(GuestPresencesForm.this,
                                               I18n.i18n("GuestPresencesForm.NoDataSentMessage",
                                                         "There were no entries to be sent"),
                                               I18n.i18n("GuestPresencesForm.NoDataSentTitle",
                                                         "No data sent"),
                                               MgOptionPane.MessageType.INFORMATION_MESSAGE);
            }
            else
            {
                if (MgOptionPane.showConfirmDialog(GuestPresencesForm.this,
                                                   I18n.i18n("GuestPresencesForm.DataSentMessage",
                                                             "Data sending finished, mark guests as registered?"),
                                                   I18n.i18n("GuestPresencesForm.DataSentTitle",
                                                             "Data sending finished"),
                                                   MgOptionPane.OptionType.YES_NO_OPTION) ==
                    MgOptionPaneAnswer.YES)
                {
                    markGuestsRegistered();
                }
            }
        }

        private void markGuestsRegistered()
        {
            eGostAdvantikDataSource.markGuestsRegistered();
            // Reloads the table after marking so the registered state of each row is read again.
            doSearch();
        }
    }
}
