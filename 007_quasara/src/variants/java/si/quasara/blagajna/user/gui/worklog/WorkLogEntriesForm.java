/*
 * Shows work log entries in an editable table, with events always available and intervals only
 * when the organization setting allows them. Rows are WorkLogEntrySummary objects. Each one
 * remembers which entity class it came from, so the edit form can load the right entity by id.
 * Every change to the table model rebuilds the set of events that do not validly follow the same
 * user's earlier event, and the row decorator reads that set to draw those rows in red. Interval
 * dates are cut to the day, and the date renderer then shows them without a time.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractEditForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PolymorphicJTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.user.WorkLogUtils;
import si.quasara.blagajna.user.data.WorkLogEntry;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.blagajna.user.data.WorkLogInterval;
import si.quasara.blagajna.user.data.WorkLogIntervalType;
import si.quasara.common.DataSummary;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class WorkLogEntriesForm
		extends
			PolymorphicJTableAndEditForm<AbstractEditForm<WorkLogEntriesForm.WorkLogEntrySummary>, WorkLogEntriesForm.WorkLogEntrySummary> {
	/**
	 * Replaced by a new set on each rebuild rather than cleared. WorkLogEntrySummary does not
	 * override equals or hashCode, so contains matches the exact row object only.
	 */
	private Set<WorkLogEntrySummary> invalidWorklogEntrySummaries;

	public WorkLogEntriesForm() {
		super(I18n.i18n("WorkLogEntriesForm.Title", "Work log entries"),
				new JSuperTable(getTableColumnProviders()),
				new WorkLogFilterForm(), true, true, true, true);
		superTable.setRowDecorator(new TableRowDecorator() {
			@Override
			public Color getRowTextColor(final int rowIndex, final Object rowData) {
				return invalidWorklogEntrySummaries.contains(rowData)
						? Color.RED : null;
			}
		});

		// Validity depends on neighbouring events, so editing, adding or removing one row can
		// change another row's flag. That is why every model change triggers a full rebuild.
		superTable.getTable().getModel()
				.addTableModelListener(new TableModelListener() {
					@Override
					public void tableChanged(final TableModelEvent e) {
						recreateInvalidWorklogEntries();
					}
				});
	}

	// Marks each event that does not validly follow the same user's previous event.
	private void recreateInvalidWorklogEntries() {
		List<WorkLogEntrySummary> workLogEventSummaries = new ArrayList<>();
		// Rows are read from the list model, so the check does not depend on how the table is
		// sorted. Intervals are left out because only events are validated.
		for (int i = 0; i < getListModel().getSize(); i++) {
			final WorkLogEntrySummary summary = (WorkLogEntrySummary) getListModel().getElementAt(i);
			if (!summary.isInterval())
				workLogEventSummaries.add(summary);
		}

		// Sorting by date ascending compares each event with the one just before it in time.
		// Collections.sort is stable, so events with equal dates keep their list order.
		Collections.sort(workLogEventSummaries, new Comparator<WorkLogEntrySummary>() {
			@Override
			public int compare(WorkLogEntrySummary o1, WorkLogEntrySummary o2) {
				return o1.getDate().compareTo(o2.getDate());
			}
		});

		invalidWorklogEntrySummaries = new HashSet<WorkLogEntrySummary>();
		// Holds the latest event seen so far for each user id. Example: a user has events A at
		// 08:00, B at 12:00 and C at 16:00. A has no predecessor and is never flagged, B is
		// checked against A, and C is checked against B.
		Map<Long, WorkLogEntrySummary> map = new HashMap<>();
		for (WorkLogEntrySummary event : workLogEventSummaries) {
			WorkLogEntrySummary previousEvent = map.get(event.getUserId());
			if (previousEvent != null)
				if (!WorkLogUtils.isEventValid(previousEvent, event))
					invalidWorklogEntrySummaries.add(event);
			// The event is stored even when it failed the check. An invalid event therefore still
			// becomes the predecessor for that user's next event.
			map.put(event.getUserId(), event);
		}
	}

	@Override
	protected AbstractEditForm<WorkLogEntrySummary> createEditForm() {
		return new WorkLogEntryForm();
	}

	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		// The array is copied into an ArrayList because Arrays.asList returns a fixed-size view,
		// and the list is then passed to LastModifiedColumns.addTo.
		List<PropertyPathTableColumnProvider> list = new ArrayList<>(
				Arrays.asList(new PropertyPathTableColumnProvider[]{new PropertyPathTableColumnProvider(
						"date", I18n.i18n("Worklog.Entry.DateColumn", "Date"),
						Date.class, "date", new WorkLogDateWrapperTableCellRenderer()),
						new PropertyPathTableColumnProvider("eventType", I18n
								.i18n("Worklog.Entry.EventTypeColumn", "Event type"),
								String.class, "type"),
						new PropertyPathTableColumnProvider("user.username", I18n
								.i18n("Worklog.Entry.UserTypeColumn", "User"), String.class,
								"userFullName"),
						new PropertyPathTableColumnProvider("description",
								I18n.i18n("Worklog.Entry.DescriptionColumn",
										"Description"),
								String.class, "description"),
						new PropertyPathTableColumnProvider("workstationName",
								I18n.i18n("Worklog.Entry.WorkstationColumn",
										"Workstation"),
								Workstation.class, "workstationName")}));
		LastModifiedColumns.addTo(list);
		return list;
	}

	/**
	 * One table row, built from either a WorkLogEvent or a WorkLogInterval. The event constructors
	 * set eventType and leave intervalType null, and the interval constructors do the reverse.
	 * getType relies on this split.
	 */
	public static class WorkLogEntrySummary implements DataSummary<WorkLogEntry> {
		private Long id;
		private Long userId;
		/**
		 * Holds the concrete entity class. getDataObject uses it to load the entity and isInterval
		 * uses it to tell the kinds apart, while getDataClass always reports the base class.
		 */
		private Class<? extends WorkLogEntry> dataClass;
		private Date date;
		private WorkLogEventType eventType;
		private WorkLogIntervalType intervalType;
		private String userFullName;
		private String description;
		private String workstationName;
		/**
		 * Stays null for event rows and is set only for intervals.
		 */
		private Integer duration;
		private String lastModifiedBy;
		private Date lastModifiedTimestamp;

		public WorkLogEntrySummary() {
		}

		/**
		 * Leaves the type, duration and last-modified fields null. The typed constructors fill
		 * them in after this call.
		 */
		public WorkLogEntrySummary(final Long id, final Date date,
				final String userFullName, final String description,
				final String workstationName, Long userId,
				Class<? extends WorkLogEntry> dataClass) {
			this.id = id;
			this.dataClass = dataClass;
			this.date = date;
			this.userFullName = userFullName;
			this.description = description;
			this.workstationName = workstationName;
			this.userId = userId;
		}

		public WorkLogEntrySummary(final Long id, final Date date,
				final WorkLogEventType type, final String userFullName,
				final String description, final String workstationName, Long userId,
				String lastModifiedBy, Date lastModifiedTimestamp) {
			this(id, date, userFullName, description, workstationName, userId,
					WorkLogEvent.class);
			this.eventType = type;
			this.intervalType = null;
			this.duration = null;
			this.lastModifiedBy = lastModifiedBy;
			this.lastModifiedTimestamp = lastModifiedTimestamp;
		}

		/**
		 * The date is cut to the start of its day, so interval rows carry no time of day and the
		 * date renderer formats them as a date only.
		 */
		public WorkLogEntrySummary(final Long id, final Date date,
				final WorkLogIntervalType type, final String userFullName,
				final String description, final String workstationName, Long userId,
				String lastModifiedBy, Date lastModifiedTimestamp, Integer duration) {
			this(id, DateUtils.truncToDate(date), userFullName, description,
					workstationName, userId, WorkLogInterval.class);
			this.eventType = null;
			this.intervalType = type;
			this.duration = duration;
			this.lastModifiedBy = lastModifiedBy;
			this.lastModifiedTimestamp = lastModifiedTimestamp;
		}

		public WorkLogEntrySummary(final WorkLogEvent event) {
			// Reads the user's party name, user id and workstation name through the event, so the
			// event's user, party and workstation must not be null.
			this(event.getId(), event.getDate(), event.getType(),
					event.getUser().getParty().getName(), event.getDescription(),
					event.getWorkstation().getName(), event.getUser().getId(),
					event.getLastModifiedBy(), event.getLastModifiedTimestamp());
		}

		public WorkLogEntrySummary(final WorkLogInterval event) {
			// getDuration is boxed with Integer.valueOf to match the Integer parameter. A null
			// duration is not possible on this path.
			this(event.getId(), DateUtils.truncToDate(event.getDate()), event.getType(),
					event.getUser().getParty().getName(), event.getDescription(),
					event.getWorkstation().getName(), event.getUser().getId(),
					event.getLastModifiedBy(), event.getLastModifiedTimestamp(),
					Integer.valueOf(event.getDuration()));
		}

		@Override
		public WorkLogEntry getDataObject(final Session session) {
			// Looks up the concrete class with the stored id. In Hibernate, Session.get returns
			// null when no row has that id.
			return (WorkLogEntry) session.get(dataClass, id);
		}

		public Class<WorkLogEntry> getDataClass() {
			return WorkLogEntry.class;
		}

		@Override
		public void update(final WorkLogEntry workLogEntry) {
			// Every field is re-derived from the entity, so a summary can change between event and
			// interval kind when an edited entity is written back into it.
			this.id = workLogEntry.getId();

			if (workLogEntry instanceof WorkLogEvent) {
				WorkLogEvent event = (WorkLogEvent) workLogEntry;
				this.dataClass = WorkLogEvent.class;
				this.eventType = event.getType();
				this.intervalType = null;
				this.duration = null;
				this.date = workLogEntry.getDate();
				this.lastModifiedBy = event.getLastModifiedBy();
				this.lastModifiedTimestamp = event.getLastModifiedTimestamp();
			} else {
				// Any entry that is not a WorkLogEvent is cast to WorkLogInterval here. Another
				// subclass would throw ClassCastException.
				WorkLogInterval interval = (WorkLogInterval) workLogEntry;
				this.dataClass = WorkLogInterval.class;
				this.eventType = null;
				this.intervalType = interval.getType();
				this.duration = interval.getDuration();
				this.date = DateUtils.truncToDate(workLogEntry.getDate());
				this.lastModifiedBy = interval.getLastModifiedBy();
				this.lastModifiedTimestamp = interval.getLastModifiedTimestamp();
			}

			this.userFullName = workLogEntry.getUser().getParty().getName();
			this.description = workLogEntry.getDescription();
			this.workstationName = workLogEntry.getWorkstation().getName();
			this.userId = workLogEntry.getUser().getId();
		}

		/**
		 * Unboxes id, so the id must be set first. A summary made with the no-argument constructor
		 * needs setId or update before this is called.
		 */
		public long getId() {
			return id;
		}

		public void setId(final long id) {
			this.id = id;
		}

		public Date getDate() {
			return date;
		}

		public void setDate(final Date date) {
			this.date = date;
		}

		/**
		 * Falls back to intervalType whenever eventType is null, so one of the two types must be
		 * set.
		 */
		public String getType() {
			return eventType == null ? intervalType.toLocalizedString()
					: eventType.toLocalizedString();
		}

		public WorkLogEventType getEventType() {
			return eventType;
		}

		public void setEventType(final WorkLogEventType eventType) {
			this.eventType = eventType;
		}

		public WorkLogIntervalType getIntervalType() {
			return intervalType;
		}

		public void setIntervalType(final WorkLogIntervalType intervalType) {
			this.intervalType = intervalType;
		}

		public String getUserFullName() {
			return userFullName;
		}

		public void setUserFullName(final String userFullName) {
			this.userFullName = userFullName;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(final String description) {
			this.description = description;
		}

		public String getWorkstationName() {
			return workstationName;
		}

		public void setWorkstationName(final String workstationName) {
			this.workstationName = workstationName;
		}

		public Long getUserId() {
			return userId;
		}

		public void setUserId(final Long userId) {
			this.userId = userId;
		}

		/**
		 * Compares class identity. With a null dataClass, as the no-argument constructor leaves
		 * it, this returns false and the row is treated as an event.
		 */
		public boolean isInterval() {
			return dataClass == WorkLogInterval.class;
		}

		public String getLastModifiedBy() {
			return lastModifiedBy;
		}

		public Date getLastModifiedTimestamp() {
			return lastModifiedTimestamp;
		}
	}

	@Override
	protected List<LocalizedClassWrapper> getSupportedClassList() {
		List<LocalizedClassWrapper> supportedClassList = new ArrayList<>();
		supportedClassList.add(new LocalizedClassWrapper(WorkLogEvent.class, I18n
				.widgetI18n("WorkLogEntriesForm.Entry", "Entry")));
		if (OrganizationUnitSettings.getInstance().isUseAdvancedWorkLogEntries()) {
			supportedClassList.add(new LocalizedClassWrapper(WorkLogInterval.class,
					I18n.widgetI18n("WorkLogEntriesForm.Interval", "Interval")));
		}
		return supportedClassList;
	}

	public static class WorkLogDateWrapperTableCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(final JTable table,
				final Object value, final boolean isSelected, final boolean hasFocus,
				final int row, final int column) {
			// Expects a Date value. A value exactly at midnight equals its truncation and gets
			// SHORT_DATE_ZEROPAD, while 14:30 on the same day does not match and gets
			// SHORT_DATETIME_ZEROPAD. An event logged exactly at midnight therefore also shows
			// without a time.
			final Date date = (Date) value;
			final DateFormatKey dateFromatKey = date.equals(DateUtils.truncToDate(date))
					? DateFormatKey.SHORT_DATE_ZEROPAD
					: DateFormatKey.SHORT_DATETIME_ZEROPAD;
			// The formatted text is passed to the default renderer so that selection and focus
			// styling still apply.
			return super.getTableCellRendererComponent(table, I18n.i18n(date, dateFromatKey),
					isSelected, hasFocus, row, column);
		}
	}
}
