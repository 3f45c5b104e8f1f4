/*
 * Swing screen that lists sales intervals in a filterable table with an edit form and adds row
 * actions to join two neighbouring intervals, split one interval, print reports and export
 * invoices. Join and both splits work the same way: they check the table's objects, open their own
 * Hibernate session, reload the entity into it, write inside one transaction, then close the
 * session and call doSearch to refresh the table. Join and the day-by-day split also recalculate
 * inventory before committing. Rows whose interval reports isTooLong are drawn in a separate text
 * colour.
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
import si.quasara.blagajna.AdvantikModule;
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
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.till.CashBookReport;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.JasperUtils;

public class SalesIntervalsForm extends JTableAndEditForm<SalesIntervalForm, SalesInterval> {
	
	public SalesIntervalsForm() {
		super(I18n.i18n("SalesIntervalsForm.Title", "Sales intervals"), 
				new JSuperTable(getTableColumnProviders()), 
				new SalesIntervalFilterForm(), 
				true, true, true, true);
		
		SuperTableAction joinAction = new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("SalesIntervalsForm.Join", "Join"), false, false, true) {
			@Override
			public void performAction(ActionEvent e) {
				joinSalesIntervals();
			}
		};
		joinAction.setPrivilege(Privilege.EDIT_DATA);
		getSuperTable().addRowAction(joinAction);
		SuperTableAction splitAction = new SuperTableAction(ActionGroup.EDIT, 
			I18n.actionI18n("SalesIntervalsForm.Split", "Split"), true, false, false) {
			@Override
			public void performAction(ActionEvent e) {
				// The one-element array gives the anonymous listener a final holder to write the
				// chosen date into.
				final Date[] date = new Date[1];
				final SalesInterval salesInterval = (SalesInterval) getSuperTable().getSelectedObject();
				final SplitSalesIntervalForm panel = new SplitSalesIntervalForm(salesInterval);
				final MgDialog dialog = new MgDialog(null, 
						I18n.i18n("SalesIntervalsForm.SplitSalesIntervalsForm", "Entering split date."), panel);
				dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
				panel.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent actionEvent) {
						// Only the "OK" command splits; any other command just closes the dialog.
						if ("OK".equals(actionEvent.getActionCommand())) {
							// Split-into-two uses one date; otherwise the start and end times of
							// day split the interval into one interval per day.
							if (panel.isSplitIntoTwo()) {
								date[0] = panel.getSplitDate();
								splitSalesInterval(salesInterval, date[0]);
							}
							else {
								splitSalesInterval(salesInterval, panel.getStartTime(), panel.getEndTime());
							}
						}
						dialog.dispose();
					}
				});
				dialog.setVisible(true);
			}
		};
		splitAction.setPrivilege(Privilege.EDIT_DATA);
		getSuperTable().addRowAction(splitAction);
		
		getPrintAction().addRowLevelOption(I18n.i18n("SalesIntervalsForm.PrintZReportButton.Text", "Z/X-Report"), 
			new PrintZReportOptionsForm(this));
		getPrintAction().addRowLevelOption(
			I18n.i18n("SalesIntervalsForm.PrintAllIssuedInvoices.Text", "All Issued Invoices"), 
			new PrintAllIssuedInvoicesOption(this));
		
		// The cash book option is registered only when that module is enabled.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.CASH_BOOK)) {
			getPrintAction().addRowLevelOption(
				I18n.i18n("SalesIntervalsForm.PrintCashBook", "Print cash book"), 
				new PrintCashBookRunnable());
		}
		getExportAction().addExportMethod(new AllIssuedInvoicesExportMethod(this));
		
		getSuperTable().setRowDecorator(new TableRowDecorator() {
			@Override
			public Color getRowTextColor(int rowIndex, Object rowData) {
				SalesInterval interval = (SalesInterval) rowData;
				// isTooLong is evaluated each time a row is decorated, so the colour follows the
				// row's current data.
				return interval.isTooLong() ? AdvantikConstants.TOO_LONG_SALES_INTERVAL_COLOR : null;
			}
		});
	}
	
	@Override
	protected boolean performEntityDelete(Entity entity, boolean isHardDelete, Session session) {
		// Inventory is recalculated in the same session as the delete, so it sees the interval as
		// removed.
		boolean retval = super.performEntityDelete(entity, isHardDelete, session);
		InventoryUtils.recalculateInventory(session);
		return retval;
	}
	/**
	 * Example: interval 1 Mar 08:00 to 3 Mar 23:00, start 08:00, end 22:00 gives 1 Mar
	 * 08:00–22:00, 2 Mar 08:00–22:00 and 3 Mar 08:00–23:00. The last interval keeps the original
	 * finish.
	 */
	private void splitSalesInterval(SalesInterval salesInterval, TimeOfDay startTime, TimeOfDay endTime) {
		checkIfFinished(salesInterval);
		
		// Commit is reached only after every new interval is saved and inventory recalculated, so
		// a UserException from checkForDocuments stops the method before commit.
		final Session session = HibernateUtils.createSession();
		try {
			final Transaction tx = session.beginTransaction();
			
			salesInterval = HibernateUtils.loadInSession(session, salesInterval);
			// If the end time is earlier than the start time (for example 18:00 to 02:00), each
			// day's interval ends on the following calendar day.
			final boolean overMidnight = endTime.isBefore(startTime);
			
			Date currDate = DateUtils.truncToDate(salesInterval.getBeginTimestamp());
			Date nextDate = DateUtils.getNextDay(currDate);
			final Date originalEndTimestamp = salesInterval.getFinishTimestamp();
			Date endTimestamp;
			
			// Shorten the first sales interval so that it ends at the end time of its first day.
			// When no further interval follows, it keeps the original finish time.
			endTimestamp = DateUtils.createDate(overMidnight ? nextDate : currDate, endTime);
			if (!DateUtils.createDate(nextDate, startTime).before(originalEndTimestamp)) {
				endTimestamp = originalEndTimestamp;
			}
			salesInterval.setFinishTimestamp(endTimestamp);
			salesInterval.save(session);
			// Flushing writes the shortened finish to the database before the loop inserts any new
			// interval.
			session.flush();
			Date previousEndTimestamp = endTimestamp;	
			
			currDate = DateUtils.getNextDay(currDate);
			nextDate = DateUtils.getNextDay(currDate);	
			// Each later day whose start time falls before the original finish gets its own
			// interval.
			while (DateUtils.createDate(currDate, startTime).before(originalEndTimestamp)) {
				final Date startTimestamp = DateUtils.createDate(currDate, startTime);
				// The gap between the previous end and this start will belong to no interval, so
				// it must hold no invoices or dispatch documents.
				checkForDocuments(session, previousEndTimestamp, startTimestamp);
				// It is the last day when the next day's start would no longer fall before the
				// original finish, for example 4 Mar 08:00 against a 3 Mar 23:00 finish.
				final boolean lastIteration = !DateUtils.createDate(nextDate, startTime).before(originalEndTimestamp);
				if (lastIteration) {
					endTimestamp = originalEndTimestamp;
				}
				else {
					if (overMidnight) {
						endTimestamp = DateUtils.createDate(nextDate, endTime);					
					}
					else {
						endTimestamp = DateUtils.createDate(currDate, endTime);						
					}
				}
				// salesInterval now points to the new interval, so the next day copies its
				// organization unit and users from it; these values stay the same along the chain.
				salesInterval = new SalesInterval(salesInterval.getOrganizationUnit(),
					new DateTimeInterval(startTimestamp, endTimestamp),
					salesInterval.getBegunByUser(), salesInterval.getFinishedByUser());
				salesInterval.save(session);
				previousEndTimestamp = endTimestamp;
				currDate = DateUtils.getNextDay(currDate);
				nextDate = DateUtils.getNextDay(currDate);
			}

			InventoryUtils.recalculateInventory(session);	
			tx.commit();
		} finally {
			session.close();
		}
		doSearch();
	}
	
	/**
	 * BETWEEN includes both bounds, so a document stamped exactly at either end of the gap also
	 * blocks the split.
	 */
	private void checkForDocuments(Session session, Date from, Date to) {
		final long invoiceCount = (Long) session.createQuery(
			"SELECT count(*) FROM Invoice WHERE documentTimestamp BETWEEN :from AND :to")
			.setParameter("from", from).setParameter("to", to).uniqueResult();
		
		final long dispatchDocumentCount = (Long) session.createQuery(
			"SELECT count(*) FROM DispatchDocument WHERE documentTimestamp BETWEEN :from AND :to")
			.setParameter("from", from).setParameter("to", to).uniqueResult();
		
		if (invoiceCount > 0 || dispatchDocumentCount > 0) {
			throw new UserException(I18n.i18n(
				"SalesIntervalsForm.Split.DocumentsWouldFallOutsideOfSalesIntervals", 
				"Some documents would fall outside of sales intervals"));
		}
	}
	/**
	 * Example: interval 08:00–20:00 split at 14:00 becomes 08:00–14:00 and 14:01–20:00. A date of
	 * 19:59 is accepted and gives a second part 20:00–20:00, while 20:00 is rejected.
	 */
	private void splitSalesInterval(SalesInterval salesInterval, Date date) {
		checkIfFinished(salesInterval);
		
		// The begin bound is inclusive, and the second part, which starts one minute after the
		// split date, must not start after the finish timestamp.
		if (!DateUtils.isAfterOrEqual(date, salesInterval.getBeginTimestamp())
			|| DateUtils.addMinutes(date, 1).after(salesInterval.getFinishTimestamp())) {
			throw new UserException(I18n.i18n("SalesIntervalsForm.DateMustBeInsideDateInterval", "Date must be inside date interval!"));
		}
		
		final Session session = HibernateUtils.createSession();
		try {
			final Transaction tx = session.beginTransaction();
			// On a runtime failure the transaction is rolled back and the exception rethrown, so
			// the caller still sees it.
			try {
				salesInterval = HibernateUtils.loadInSession(session, salesInterval);
				final SalesInterval newSalesInterval = new SalesInterval(salesInterval.getOrganizationUnit(),
					new DateTimeInterval(DateUtils.addMinutes(date, 1), salesInterval.getFinishTimestamp()),
					salesInterval.getBegunByUser(), salesInterval.getFinishedByUser());
				salesInterval.setFinishTimestamp(date);
				salesInterval.save(session);
				// The shortened original is flushed before the new interval is saved.
				session.flush();
				newSalesInterval.save(session);
				tx.commit();
			} catch (RuntimeException e) {
				e.printStackTrace();
				tx.rollback();
				throw e;
			}
		} finally {
			session.close();
		}
		doSearch();
	}
	
	/**
	 * Both split variants call this on the table's object before opening a session.
	 */
	private void checkIfFinished(SalesInterval salesInterval) {
		if (!salesInterval.isFinished()) {
			throw new UserException(I18n.i18n("SalesIntervalForm.SplitIsNotPossible",
				"Split is not possible because interval is not finished yet."));
		}
	}

	private void joinSalesIntervals() {
		// Only selections of more than two rows are rejected here.
		if (getSuperTable().getSelectedRowCount() > 2) {
			throw new UserException(I18n.i18n("SalesIntervalsForm.ToManySelectedRows", "You can select only 2 rows."));
		}
		
		@SuppressWarnings("unchecked")
		final List<SalesInterval> salesIntervals = (List<SalesInterval>) getSuperTable().getSelectedObjects();

		SalesInterval salesIntervalToKeep = salesIntervals.get(0);
		SalesInterval salesIntervalToDelete = salesIntervals.get(1);

		// The interval with the lower number is kept. For numbers 7 and 8, 7 is kept and 8 is
		// deleted.
		if (salesIntervals.get(0).getNumber() > salesIntervals.get(1).getNumber()) {
			salesIntervalToKeep = salesIntervals.get(1);
			salesIntervalToDelete = salesIntervals.get(0);
		} 
		
		processJoin(salesIntervalToKeep, salesIntervalToDelete);
	}
	/**
	 * The join is allowed only within one organization unit and only when the numbers differ by
	 * exactly one.
	 */
	private void processJoin(SalesInterval salesIntervalToKeep, SalesInterval salesIntervalToDelete) {
		if (!salesIntervalToKeep.getOrganizationUnit().equals(salesIntervalToDelete.getOrganizationUnit())) {
			throw new UserException(I18n.i18n("SalesIntervalsForm.SalesIntervalMustBeFromSameOrganizationUnit", 
				"Selected intervals must be from same organization unit."));
		}
		if (!salesIntervalToKeep.getNumber().equals(salesIntervalToDelete.getNumber() + 1) 
			&& !salesIntervalToKeep.getNumber().equals(salesIntervalToDelete.getNumber() - 1)) {
			throw new UserException(I18n.i18n("SalesIntervalsForm.CanNotJoinNonSequentionalRows", 
				"You must select 2 sequentional rows!"));
		}
		final Session session = HibernateUtils.createSession();
		try {
			final Transaction tx = session.beginTransaction();
			
			salesIntervalToKeep = HibernateUtils.loadInSession(session, salesIntervalToKeep);
			salesIntervalToDelete = HibernateUtils.loadInSession(session, salesIntervalToDelete);
			// The finish time and finishing user of the deleted interval are read first, so the
			// kept interval can take them over. For example, 7 (08:00–14:00) and 8 (14:01–20:00)
			// become 7 (08:00–20:00), finished by 8's user.
			final Date finishTimestamp = salesIntervalToDelete.getFinishTimestamp();
			final User finishedByUser = salesIntervalToDelete.getFinishedByUser();
			
			// Inventory events are moved to the kept interval before the delete, so none still
			// refer to the deleted interval.
			updateInventoryEventsAfterJoin(session, salesIntervalToDelete, salesIntervalToKeep);
			
			salesIntervalToDelete.delete(session);
			// The delete is flushed before the kept interval is saved with its extended finish.
			session.flush();
			
			salesIntervalToKeep.setFinishTimestamp(finishTimestamp);
			salesIntervalToKeep.setFinishedByUser(finishedByUser);
			salesIntervalToKeep.save(session);
			InventoryUtils.recalculateInventory(session);
			
			tx.commit();
		} finally {
			session.close();
		}
		doSearch();
	}
	private void updateInventoryEventsAfterJoin(Session session, SalesInterval fromSalesInterval, SalesInterval toSalesInterval) {
		// A bulk HQL update runs directly against the database instead of through entities loaded
		// into the session.
		final Query q = session.createQuery("UPDATE InventoryEventTable set salesInterval = :toInterval WHERE salesInterval = :fromInterval");
		q.setParameter("fromInterval", fromSalesInterval);
		q.setParameter("toInterval", toSalesInterval);
		
		q.executeUpdate();
	}

	@Override
	protected SalesIntervalForm createEditForm() {
		return new SalesIntervalForm();
	}
	
	/**
	 * The organization unit column and the transfer column are null entries when their condition
	 * does not hold. The transfer column needs both a hardcoded current user and fidelity
	 * invoicing enabled.
	 */
	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		return Arrays.asList(
			Party.defaultParty().hasMultipleOrganizationUnits() ? new PropertyPathTableColumnProvider(
				I18n.i18n("SalesIntervalsForm.OrganizationUnitColumn", "Organization unit"), 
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
				? new PropertyPathTableColumnProvider(I18n.i18n("SalesIntervalsForm.IsTransferred", "Is transferred"),
				Boolean.class, "TransferredToFidelity") : null);
	}
	
	@SuppressWarnings("unchecked")
	public List<SalesInterval> getSelectedSalesIntervals() {
		return (List<SalesInterval>) getSuperTable().getSelectedObjects();
	}
	
	/**
	 * Package-private. It returns the single selected row and is used by PrintCashBookRunnable.
	 */
	SalesInterval getSelectedSalesInterval() {
		return (SalesInterval) getSuperTable().getSelectedObject();
	}
	
	/**
	 * Runs when the cash book print option is chosen. It throws a UserException if no interval is
	 * selected, and otherwise shows the cash book report for that interval.
	 */
	class PrintCashBookRunnable implements Runnable {

		@Override
		public void run() {
			final SalesInterval selectedSalesInterval = getSelectedSalesInterval();
			if (selectedSalesInterval == null) {
				throw new UserException(I18n.i18n("SalesIntervalForm.SalesIntervalNotSelected", "Sales interval not selected!"));
			}
			
			JasperUtils.showReport(SalesIntervalsForm.this, new CashBookReport(getSelectedSalesInterval()));
		}
	}
}
