/*
 * Shows till events per user in a table whose rows are TillEventSummary snapshots built by
 * TillEventsByUserFilterForm from InternalBalanceEvent and UserAssignmentEvent queries and sorted
 * by timestamp. A row action sets the balance difference of the selected internal balance events
 * to zero. Deletion skips events whose ids are in the active user-assignment set. Each action
 * opens its own Hibernate session, reloads each selected TillEvent by the summary's id, and
 * commits once after processing all rows.
 */
package si.quasara.blagajna.till.gui;

import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.till.data.event.InternalBalanceEvent;
import si.quasara.blagajna.till.data.event.TillEvent;
import si.quasara.blagajna.till.data.event.UserAssignmentEvent;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.DataSummary;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;

public class TillEventsByUserForm extends JTableAndEditForm<TillEventForm, TillEventsByUserForm.TillEventSummary> {

	public TillEventsByUserForm() {
		super(I18n.i18n("TillEventsByUserForm.Title", "Till Events By Users"),
			new JSuperTable(getTableColumnProviders()
			), new TillEventsByUserFilterForm(), false, false, true, true);
		// Row action that asks a yes/no question and changes data only when the answer is YES.
		SuperTableAction printAction = new SuperTableAction(ActionGroup.EDIT,
				I18n.actionI18n("TillEventsByUserForm.ResetDifferences", 
					"Reset differences", 
					"control R", 
					"Reset balance differences on events"),
				true, false, true) {

			@Override
			public void performAction(ActionEvent e) {
				MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
						TillEventsByUserForm.this,
						I18n.i18n("TillEventsByUserForm.ResetDifferencesDialog.Message", 
								"Are you sure you want to set balance differences on selected events to zero?"),
						I18n.i18n("TillEventsByUserForm.ResetDifferencesDialog.Title", 
								"Reset balance differences"),
						MgOptionPane.OptionType.YES_NO_OPTION,
						MgOptionPane.MessageType.QUESTION_MESSAGE);
				if (answer == MgOptionPaneAnswer.YES) {
					Session session = HibernateUtils.createSession();
					try {
						Transaction tx = session.beginTransaction();
						// Only InternalBalanceEvent rows are changed; other events are loaded and
						// left untouched. The summary is updated from the saved event and its row
						// reloaded inside the loop, so the table shows the zero before the commit
						// runs.
						for (TillEventsByUserForm.TillEventSummary summary : TillEventsByUserForm.this.getSelectedDataObjects()) {
							TillEvent event = summary.getDataObject(session);
							if (event instanceof InternalBalanceEvent) {
								((InternalBalanceEvent)event).setBalanceDifference(new Money(BigDecimal.ZERO));
								event.save(session);
								summary.update(event);
								TillEventsByUserForm.this.reload(summary);
							}
						}
						tx.commit();
					} finally {
						// The session is closed here even when saving or committing throws.
						session.close();
					}
				}
			}
		};
		superTable.addRowAction(printAction);
	}

	@Override
	protected void handleDelete(boolean isHardDelete) {
		if (!confirmDeletion(isHardDelete)) {
			return;
		}

		List<TillEventsByUserForm.TillEventSummary> selectedDataObjects = getSelectedDataObjects();
		boolean deletePrevented = false;
		Session session = HibernateUtils.createSession();
		try {
			// Active assignment ids are read once, before the transaction starts. A selected event
			// in this set is skipped and flagged, so the other rows are still deleted and one
			// message follows. For example, if three rows are selected and one is active, two are
			// deleted and then the dialog appears.
			Set<Long> activeEvents = TillUtils.selectActiveUserAssignmentEventIds(
					session);
			session.beginTransaction();
			for (TillEventsByUserForm.TillEventSummary data : selectedDataObjects) {
				TillEvent event = data.getDataObject(session);
				if (activeEvents.contains(event.getId())) {
					deletePrevented = true;
					continue;
				}
				event.delete(session);

				getListSession().refresh(event);
				superTable.deleteObject(data);
			}
			// A single commit covers every deletion in the loop.
			session.getTransaction().commit();
		} finally {
			session.close();
		}
		if (deletePrevented) {
			MgOptionPane.showMessageDialog(this, 
					si.quasara.common.i18n.I18n.i18n(
							"TillEventsByUserForm.DeletePrevented.Message", 
							"Some events can not be deleted because they are active. Users must return till if you want to delete them."), 
					si.quasara.common.i18n.I18n.i18n(
							"TillEventsByUserForm.DeletePrevented.Title", 
							"Delete prevented"));
		}
	}

	@Override
	public String getTableDescription() {
		TillEventsByUserFilterForm filter = (TillEventsByUserFilterForm) getFilter();
		User user = filter.getUser();
		DateTimeInterval dateTimeInterval = filter.getDateTimeInterval();
		// Produces "party name, interval" when a user is chosen, otherwise just the localized
		// interval.
		return (user == null ? "" : user.getParty().getName() + ", ")
			+ dateTimeInterval.toLocalizedString();
	}

	/**
	 * Each property path names a TillEventSummary getter. Only the balance difference column is
	 * marked summable.
	 */
	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		return Arrays.asList(new AbstractTableColumnProvider[] {
				new PropertyPathTableColumnProvider(I18n.i18n("TillEventsByUserForm.TimestampColumn", "Date/time"),
					Date.class, "timestamp"),
				new PropertyPathTableColumnProvider(I18n.i18n("TillEventsByUserForm.UserColumn", "User"),
					String.class, "username"),
				new PropertyPathTableColumnProvider(I18n.i18n("TillEventsByUserForm.DescriptionColumn", "Description"),
					String.class, "description"),
				new PropertyPathTableColumnProvider(I18n.i18n("TillEventsByUserForm.BalanceDifferenceColumn", "Balance difference"),
					Money.class, "balanceDifference").makeSummable(),
				new PropertyPathTableColumnProvider(I18n.i18n("TillEventsByUserForm.RemainingColumn", "Remaining"),
					Money.class, "remaining")
		});
	}

	@Override
	protected TillEventForm createEditForm() {
		return new TillEventForm();
	}

	/**
	 * Detached row snapshot: it keeps the event id plus the displayed values, and getDataObject
	 * loads the live entity by that id into whichever session the caller passes. Assignment events
	 * show zero balance difference and their acquired cash as remaining; internal balance events
	 * show their balance difference and zero remaining.
	 */
	static class TillEventSummary implements DataSummary<TillEvent> {
		long id;
		Date timestamp;
		String description;
		Money balanceDifference;
		Money remaining;
		private String username;

		public TillEventSummary(UserAssignmentEvent event) {
			this(event.getId(), event.getTimestamp(), event.getLocalizedDescription(), new Money(BigDecimal.ZERO),
					 event.getAcquiredCash(), event.getUser().getUsername());
		}

		public TillEventSummary(InternalBalanceEvent event) {
			this(event.getId(), event.getTimestamp(), event.getLocalizedDescription(), event.getBalanceDifference(),
					new Money(BigDecimal.ZERO), event.getUser().getUsername());
		}

		private TillEventSummary(Long id, Date timestamp, String description, Money balanceDifference, Money remaining, String username) {
			this.id = id;
			this.timestamp = timestamp;
			this.description = description;
			this.balanceDifference = balanceDifference;
			this.remaining = remaining;
			this.username = username;
		}

		@Override
		public TillEvent getDataObject(Session session) {
			// Hibernate's get returns null when no TillEvent has this id.
			return (TillEvent) session.get(TillEvent.class, id);
		}

		public String getUsername() {
			return username;
		}

		public Class<TillEvent> getDataClass() {
			return TillEvent.class;
		}

		/**
		 * Copies the displayed fields back from a loaded entity. Any event that is not an
		 * InternalBalanceEvent is cast to UserAssignmentEvent, the only other kind the filter form
		 * produces; only the field matching the event type is refreshed, and the other keeps its
		 * value.
		 */
		@Override
		public void update(TillEvent event) {
			this.timestamp = event.getTimestamp();
			description = event.getLocalizedDescription();
			username = event.getUser().getUsername();
			if (event instanceof InternalBalanceEvent) {
				balanceDifference = ((InternalBalanceEvent)event).getBalanceDifference();
			} else {
				remaining = ((UserAssignmentEvent)event).getAcquiredCash();
			}
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public String getDescription() {
			return description;
		}

		public Money getBalanceDifference() {
			return balanceDifference;
		}

		public Money getRemaining() {
			return remaining;
		}
	}
}
