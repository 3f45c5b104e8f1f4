/*
 * Lists sales intervals in a table with a filter and an edit form, and adds row actions that join
 * two adjacent intervals or split one finished interval into several. Each join or split opens its
 * own Hibernate session and transaction and reloads the selected intervals into it. It then saves
 * the changes, commits, closes the session and calls doSearch to refresh the table. Broken
 * preconditions, such as an unfinished interval, a different organization unit, non-adjacent
 * numbers or documents left between intervals, stop the action by throwing UserException with a
 * translated message. Join, daily split and delete also recalculate inventory inside the same
 * session.
 */
package si.quasara.blagajna.sale.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

/**
 * Table-and-edit screen whose rows are SalesInterval entities and whose edit form is
 * SalesIntervalForm, returned by createEditForm.
 */
public class SalesIntervalsForm
        extends JTableAndEditForm<SalesIntervalForm, SalesInterval>
{

    public SalesIntervalsForm()
    {
        // The column list is computed once here, so the optional columns reflect the party and
        // user settings at the time the form is constructed.
        super(I18n.i18n("SalesIntervalsForm.Title", "Sales intervals"),
                new JSuperTable(getTableColumnProviders()),
                new SalesIntervalFilterForm(),
                true, true, true, true);

        // The Join action works on the current multi-row selection, which joinSalesIntervals reads
        // through getSelectedObjects.
        getSuperTable().addRowAction(new SuperTableAction(ActionGroup.EDIT,
                I18n.actionI18n("SalesIntervalsForm.Join", "Join"), false, false, true) {
            @Override
            public void performAction(ActionEvent e)
            {
                joinSalesIntervals();
            }
        });

        // The Split action works on the single selected interval and asks for the split parameters
        // in a dialog.
        getSuperTable().addRowAction(new SuperTableAction(ActionGroup.EDIT,
                I18n.actionI18n("SalesIntervalsForm.Split", "Split"), true, false, false) {
             @Override
             public void performAction(ActionEvent e)
             {
                 // A one-element array is used so the anonymous listener below can store the
                 // chosen date, because captured locals must be effectively final.
                 final Date[] date = new Date[1];
                 final SalesInterval salesInterval = SalesIntervalsForm.this.getSuperTable().getSelectedObject();
                 final SplitSalesIntervalForm panel = new SplitSalesIntervalForm(salesInterval);
                 final MgDialog dialog =
                       new MgDialog(null,
                                    I18n.i18n("SalesIntervalsForm.SplitSalesIntervalsForm", "Entering split date."),
                                    panel);
                 dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);

                 panel.addActionListener(new ActionListener()
                                         {
                                             @Override
                                             public void actionPerformed(ActionEvent actionEvent)
                                             {
                                                 // Only the "OK" command performs a split; any other
                                                 // command just closes the dialog.
                                                 if ("OK".equals(actionEvent.getActionCommand()))
                                                 {
                                                     // The panel offers two modes: a single cut at a
                                                     // given date, or a cut into daily intervals bounded
                                                     // by a start and end time of day.
                                                     if (panel.isSplitIntoTwo())
                                                     {
                                                         date[0] = panel.getSplitDate();
                                                         splitSalesInterval(salesInterval, date[0]);
                                                     }
                                                     else
                                                     {
                                                         splitSalesInterval(salesInterval, panel.getStartTime(), panel.getEndTime());
                                                     }
                                                 }
                                                 // The dialog is disposed after every command,
                                                 // including after a split that has run.
                                                 dialog.dispose();
                                             }
                                         }
                 );
                 dialog.setVisible(true);
             }
         });

        // Row-level print options receive this form so they can read the selected intervals
        // through the accessors at the bottom.
        getPrintAction().addRowLevelOption(I18n.i18n("SalesIntervalsForm.PrintZReportButton.Text", "Z/X-Report"),
                                           new PrintZReportOptionsForm(this));

        getPrintAction().addRowLevelOption(I18n.i18n("SalesIntervalsForm.PrintAllIssuedInvoices.Text",
                                                     "All Issued Invoices"),
                                           new PrintAllIssuedInvoicesOption(this));

        getExportAction().addExportMethod(new AllIssuedInvoicesExportMethod(this));

        // Colours row text by interval length.
        getSuperTable().setRowDecorator(new TableRowDecorator()
        {
            @Override
            public Color getRowTextColor(int rowIndex, Object rowData)
            {
                SalesInterval interval = (SalesInterval) rowData;
                // Rows whose interval reports isTooLong are drawn in the configured colour; every
                // other row gets null.
                return interval.isTooLong() ? AdvantikConstants.TOO_LONG_SALES_INTERVAL_COLOR : null;
            }
        });
    }

    @Override
    protected boolean performEntityDelete(Entity entity, boolean hardDelete, Session session)
    {
        // The superclass result is kept and returned, and inventory is recalculated in the same
        // session after the delete.
        boolean retval = super.performEntityDelete(entity, hardDelete, session);
        InventoryUtils.recalculateInventory(session);
        return retval;
    }

    /**
     * Splits a finished interval into one interval per day. Example: the interval runs Mon 08:00
     * to Wed 17:00 with start 08:00 and end 16:00. The result is Mon 08:00–16:00, Tue 08:00–16:00
     * and Wed 08:00–17:00. The first interval keeps its original begin time and the last one keeps
     * the original finish time.
     */
    private void splitSalesInterval(SalesInterval salesInterval, TimeOfDay startTime, TimeOfDay endTime)
    {
        // The interval must be finished, because its finish timestamp bounds every loop below.
        checkIfFinished(salesInterval);

        Session session = HibernateUtils.createSession();
        try
        {
            Transaction tx = session.beginTransaction();

            //load sales interval
            salesInterval = HibernateUtils.loadInSession(session, salesInterval);


            // A night shift such as 22:00 to 06:00 has its end before its start, so each day's
            // interval ends on the following calendar day.
            boolean overMidnight = endTime.isBefore(startTime);
            Date currDate = DateUtils.truncToDate(salesInterval.getBeginTimestamp());
            Date nextDate = DateUtils.getNextDay(currDate);
            Date originalEndTimestamp = salesInterval.getFinishTimestamp();
            // The first interval ends on its begin day, or on the following day when it crosses
            // midnight. When no further interval follows, it keeps the original finish time.
            Date endTimestamp = DateUtils.createDate(overMidnight ? nextDate : currDate, endTime);
            // If the next day's start is not before the original finish, only one interval remains
            // and it keeps the original finish time.
            if (!DateUtils.createDate(nextDate, startTime).before(originalEndTimestamp))
            {
                endTimestamp = originalEndTimestamp;
            }


            //save modified interval
            salesInterval.setFinishTimestamp(endTimestamp);
            // The shortened first interval is saved and flushed before any new interval is created
            // in the same transaction.
            salesInterval.save(session);
            session.flush();


            //loop through days
            Date previousEndTimestamp = endTimestamp;

            // The loop starts on the day after the original begin day; currDate and nextDate
            // always stay one day apart.
            currDate = DateUtils.getNextDay(currDate);
            nextDate = DateUtils.getNextDay(currDate);
            // A new interval is created for each day whose start time falls before the original
            // finish.
            while (DateUtils.createDate(currDate, startTime).before(originalEndTimestamp))
            {
                // Before creating the interval, the gap between the previous end and this start
                // must hold no invoice or dispatch document.
                Date startTimestamp = DateUtils.createDate(currDate, startTime);

                //if any documents would fall outside, complain
                checkForDocuments(session, previousEndTimestamp, startTimestamp);

                //create new interval
                boolean lastIteration = !DateUtils.createDate(nextDate, startTime).before(originalEndTimestamp);
                // Same test as before the loop: when the following day's start is not before the
                // original finish, this is the last interval and it takes the original finish.
                if (lastIteration)
                {
                    endTimestamp = originalEndTimestamp;
                }
                else
                {
                    // For a night shift, the end time falls on the next calendar day, as for the
                    // first interval.
                    if (overMidnight)
                    {
                        endTimestamp = DateUtils.createDate(nextDate, endTime);
                    }
                    else
                    {
                        endTimestamp = DateUtils.createDate(currDate, endTime);
                    }
                }


                // The new interval copies the organization unit and both users from the interval
                // created before it. The variable is reassigned, so each day copies from the day
                // before it.
                salesInterval = new SalesInterval(
                        salesInterval.getOrganizationUnit(),
                        new DateTimeInterval(startTimestamp, endTimestamp),
                        salesInterval.getBegunByUser(),
                        salesInterval.getFinishedByUser());
                salesInterval.save(session);

                // previousEndTimestamp carries this end into the next day's gap check.
                previousEndTimestamp = endTimestamp;
                currDate = DateUtils.getNextDay(currDate);
                nextDate = DateUtils.getNextDay(currDate);
            }


            // Inventory is recalculated inside the transaction, so it is committed together with
            // the new intervals.
            InventoryUtils.recalculateInventory(session);


            tx.commit();
        }
        finally
        {
            session.close();
        }
        // Refreshes the table after the session is closed.
        doSearch();
    }

    /**
     * Counts invoices and dispatch documents timestamped in the gap. BETWEEN includes both ends,
     * so a document exactly at the previous end or the new start also blocks the split.
     */
    private void checkForDocuments(Session session, Date from, Date to)
    {
        long invoiceCount = (Long) session.createQuery("SELECT count(*) FROM Invoice WHERE documentTimestamp BETWEEN :from AND :to")
                .setParameter("from", from)
                .setParameter("to", to)
                .uniqueResult();

        // Dispatch documents are checked with the same bounds as invoices.
        long dispatchDocumentCount = (Long) session.createQuery("SELECT count(*) FROM DispatchDocument WHERE documentTimestamp BETWEEN :from AND :to")
                .setParameter("from", from)
                .setParameter("to", to)
                .uniqueResult();

        // Either kind of document in the gap aborts the whole split with a UserException.
        if (invoiceCount > 0 || dispatchDocumentCount > 0)
        {
            throw new UserException(I18n.i18n("SalesIntervalsForm.Split.DocumentsWouldFallOutsideOfSalesIntervals", "Some documents would fall outside of sales intervals"));
        }
    }

    /**
     * Splits at one date. Example: an interval from 08:00 to 16:00 split at 12:00 becomes
     * 08:00–12:00 and 12:01–16:00. A date equal to the begin time leaves a first part that begins
     * and finishes at the same instant.
     */
    private void splitSalesInterval(SalesInterval salesInterval, Date date)
    {
        checkIfFinished(salesInterval);

        // The begin bound is inclusive and the finish bound is exclusive, so the second part
        // never starts after the finish time.
        if (   DateUtils.isAfterOrEqual(date, salesInterval.getBeginTimestamp())
            && date.before(salesInterval.getFinishTimestamp()))
        {
            Session session = HibernateUtils.createSession();
            try
            {
                Transaction tx = session.beginTransaction();
                try
                {
                    salesInterval = HibernateUtils.loadInSession(session, salesInterval);


                    // The second part starts one minute after the split date, so the two parts do
                    // not share the boundary instant.
                    SalesInterval newSalesInterval = new SalesInterval(
                            salesInterval.getOrganizationUnit(),
                            new DateTimeInterval(
                                    DateUtils.addMinutes(date, 1),
                                    salesInterval.getFinishTimestamp()),
                                    salesInterval.getBegunByUser(),
                                    salesInterval.getFinishedByUser());
                    // The finish is shortened only after the new interval has read the original
                    // finish; doing it first would give the second part an end equal to the split
                    // date.
                    salesInterval.setFinishTimestamp(date);


                    salesInterval.save(session);
                    // The shortened interval is flushed before the new one is saved.
                    session.flush();
                    newSalesInterval.save(session);

                    tx.commit();
                }
                catch (RuntimeException e)
                {
                    // On a runtime failure the transaction is rolled back and the exception is
                    // rethrown to the caller.
                    e.printStackTrace();
                    tx.rollback();
                    throw e;
                }
            }
            finally
            {
                session.close();
            }
            doSearch();
        }
        else
        {
            // A date outside the interval is rejected without opening a session.
            throw new UserException(I18n.i18n("SalesIntervalsForm.DateMustBeInsideDateInterval",
                                              "Date must be inside date interval!"));
        }
    }

    /**
     * Guard shared by both split modes.
     */
    private void checkIfFinished(SalesInterval salesInterval)
    {
        if (!salesInterval.isFinished())
        {
            throw new UserException(I18n.i18n("SalesIntervalForm.SplitIsNotPossible",
                                              "Split is not possible because interval is not finished yet."));
        }
    }

    /**
     * Joins two selected intervals. The one with the lower number is kept and the other is
     * deleted; for example, with numbers 8 and 7 selected, 7 is kept and 8 is deleted.
     */
    private void joinSalesIntervals()
    {
        // More than two selected rows are rejected before any session is opened.
        if (getSuperTable().getSelectedRowCount() > 2)
        {
            throw new UserException(I18n.i18n("SalesIntervalsForm.ToManySelectedRows",
                                              "You can select only 2 rows."));
        }


        List<SalesInterval> salesIntervals = getSuperTable().getSelectedObjects();


        SalesInterval salesIntervalToKeep = salesIntervals.get(0);
        SalesInterval salesIntervalToDelete = salesIntervals.get(1);


        // Swaps the roles so the interval with the lower number is always the one kept.
        if (salesIntervals.get(0).getNumber() > salesIntervals.get(1).getNumber())
        {
            salesIntervalToKeep = salesIntervals.get(1);
            salesIntervalToDelete = salesIntervals.get(0);
        }
        processJoin(salesIntervalToKeep, salesIntervalToDelete);
    }

    /**
     * Merges the deleted interval into the kept one: it takes over the finish time, the finishing
     * user and the inventory events.
     */
    private void processJoin(SalesInterval salesIntervalToKeep, SalesInterval salesIntervalToDelete)
    {
        if (!salesIntervalToKeep.getOrganizationUnit().equals(salesIntervalToDelete.getOrganizationUnit()))
        {
            throw new UserException(I18n.i18n("SalesIntervalsForm.SalesIntervalMustBeFromSameOrganizationUnit", "Selected intervals must be from same organization unit."));
        }

        // The numbers must differ by exactly one. For 7 kept and 8 deleted, the first test
        // compares 7 with 9 and fails, and the second compares 7 with 7 and passes, so the join
        // goes on.
        if (!salesIntervalToKeep.getNumber().equals(salesIntervalToDelete.getNumber() + 1)
         && !salesIntervalToKeep.getNumber().equals(salesIntervalToDelete.getNumber() - 1))
        {
            throw new UserException(I18n.i18n("SalesIntervalsForm.CanNotJoinNonSequentionalRows", "You must select 2 sequentional rows!"));
        }

        Session session = HibernateUtils.createSession();
        try
        {
            Transaction tx = session.beginTransaction();
            salesIntervalToKeep = HibernateUtils.loadInSession(session, salesIntervalToKeep);
            salesIntervalToDelete = HibernateUtils.loadInSession(session, salesIntervalToDelete);

            // The finish time and finishing user are read before the delete so the kept interval
            // can take them over afterwards.
            Date finishTimestamp = salesIntervalToDelete.getFinishTimestamp();
            User finishedByUser = salesIntervalToDelete.getFinishedByUser();

            // Inventory events are moved before the delete, so none still points to the deleted
            // interval when it is removed.
            updateInventoryEventsAfterJoin(session, salesIntervalToDelete, salesIntervalToKeep);
            salesIntervalToDelete.delete(session);
            // The delete is flushed before the kept interval's new finish is saved.
            session.flush();
            salesIntervalToKeep.setFinishTimestamp(finishTimestamp);
            salesIntervalToKeep.setFinishedByUser(finishedByUser);
            salesIntervalToKeep.save(session);

            // Inventory is recalculated in the same transaction, after the events have been moved.
            InventoryUtils.recalculateInventory(session);


            tx.commit();
        }
        finally
        {
            session.close();
        }
        doSearch();
    }

    private void updateInventoryEventsAfterJoin(Session session, SalesInterval fromSalesInterval, SalesInterval toSalesInterval)
    {
        // A bulk HQL update runs directly in the database and does not update entities already
        // loaded in the session.
        Query q = session.createQuery("UPDATE InventoryEventTable set salesInterval = :toInterval WHERE salesInterval = :fromInterval");
        q.setParameter("fromInterval", fromSalesInterval);
        q.setParameter("toInterval", toSalesInterval);
        q.executeUpdate();
    }

    @Override
    protected SalesIntervalForm createEditForm()
    {
        return new SalesIntervalForm();
    }

    /**
     * Column list for the table. The organization unit column is present only when the default
     * party has several organization units, and the transfer flag column only for a hardcoded user
     * with fidelity invoicing enabled. Otherwise the list holds null in those places.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders()
    {

        return Arrays.asList(
                Party.defaultParty().hasMultipleOrganizationUnits() ? new PropertyPathTableColumnProvider
                        (I18n.i18n("SalesIntervalsForm.OrganizationUnitColumn", "Organization unit"),
                                String.class, "organizationUnit.name") : null,

                new PropertyPathTableColumnProvider(
                        I18n.i18n("SalesIntervalsForm.SalesIntervalNumber", "Sales interval number"),
                        Long.class, "number"),

                new PropertyPathTableColumnProvider(
                        I18n.i18n("SalesIntervalsForm.BeginTimestampColumn", "Begin time"),
                        Date.class, "beginTimestamp", new MgTableCellRenderer()),

                new PropertyPathTableColumnProvider(
                        I18n.i18n("SalesIntervalsForm.BegunUserColumn", "Begun by user"),
                        String.class, "begunByUser.party.name", new MgTableCellRenderer()),

                new PropertyPathTableColumnProvider(
                        I18n.i18n("SalesIntervalsForm.FinishedTimestampColumn", "Finish time"),
                        Date.class, "finishTimestamp"),

                new PropertyPathTableColumnProvider(
                        I18n.i18n("SalesIntervalsForm.FinishedUserColumn", "Finished by user"),
                        String.class, "finishedByUser.party.name"),

                new PropertyPathTableColumnProvider(
                        I18n.i18n("SalesIntervalsForm.DurationColumn", "Duration"),
                        Duration.class, "duration"),

                User.currentUser().isHardcoded() && Mediator.getInstance().isFidelityInvoicingEnabled()
                    ? new PropertyPathTableColumnProvider(
                            I18n.i18n("SalesIntervalsForm.IsTransferred", "Is transferred"),
                        Boolean.class, "TransferredToFidelity") : null

        );
    }


    /**
     * Returns all selected intervals, used by the print and export options created in the
     * constructor.
     */
    public List<SalesInterval> getSelectedSalesIntervals()
    {
        return getSuperTable().getSelectedObjects();
    }

    /**
     * Returns the single selected interval for callers in this package.
     */
    SalesInterval getSelectedSalesInterval()
    {
        return getSuperTable().getSelectedObject();
    }
}
