/*
 * Shows work log entries, both point-in-time events and day-based intervals, in a filterable table
 * with an edit form, and paints out-of-sequence events red. Each row is a WorkLogEntrySummary. Any
 * table model change rebuilds invalidWorklogEntrySummaries, which the row decorator then reads.
 * Each add action first puts one class into supportedClassList and then calls handleAdd, and
 * getSupportedClassList hands that list to the base form. The interval action is registered only
 * when the organization unit setting enables it.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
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
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PolymorphicJTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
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

/**
 * The first type argument is the edit form shared by all row kinds, and the second is the row
 * summary type.
 */
public class WorkLogEntriesForm extends
        PolymorphicJTableAndEditForm<AbstractEditForm<WorkLogEntriesForm.WorkLogEntrySummary>, WorkLogEntriesForm.WorkLogEntrySummary> {
    /**
     * Holds the event summaries that fail the sequence check against the same user's previous
     * event. It is replaced on every table model change. Membership is by object identity, since
     * WorkLogEntrySummary does not override equals.
     */
    private Set<WorkLogEntrySummary> invalidWorklogEntrySummaries;
    /**
     * Holds at most one class wrapper, filled by an add action just before handleAdd runs. It
     * stays empty until the first add, and this same list object is returned by
     * getSupportedClassList.
     */
    private List<LocalizedClassWrapper> supportedClassList = new ArrayList<>();

    public WorkLogEntriesForm() {
        super(I18n.i18n("WorkLogEntriesForm.Title", "Work log entries"), new JSuperTable(getTableColumnProviders()),
                new WorkLogFilterForm(), false, true, true, true);
        // Returns red for rows in the invalid set; otherwise it returns null, which sets no color
        // override.
        superTable.setRowDecorator(new TableRowDecorator() {
            @Override
            public Color getRowTextColor(int rowIndex, Object rowData) {
                return invalidWorklogEntrySummaries.contains(rowData) ? Color.RED : null;
            }
        });
        // Recomputing on every model event keeps the highlighting in step with reloads, filtering
        // and saved edits.
        superTable.getTable().getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                recreateInvalidWorklogEntries();
            }
        });

        SuperTableAction addEventAction = new SuperTableAction(ActionGroup.EDIT,
                I18n.actionI18n("WorkLogEntriesForm.AddWorkLogEventButton", "Add event", "", "Add work log event"),
                true) {
            @Override
            public void performAction(ActionEvent e) {
                // Clearing first keeps exactly one class in the list, so an earlier interval
                // choice cannot carry over into this add.
                supportedClassList.clear();
                supportedClassList.add(new LocalizedClassWrapper(WorkLogEvent.class,
                        I18n.widgetI18n("WorkLogEntriesForm.Entry", "Entry")));
                // The qualified super call reaches the base handleAdd from inside the anonymous
                // action class.
                WorkLogEntriesForm.super.handleAdd();
            }
        };
        getSuperTable().addTableAction(addEventAction);

        // Without this setting, only events can be added from this form.
        if (OrganizationUnitSettings.getInstance().isUseWorkLogZEPDSVA()) {
            SuperTableAction addIntervalAction = new SuperTableAction(ActionGroup.EDIT,
                    I18n.actionI18n("WorkLogEntriesForm.AddWorkLogIntervalButton", "Add interval", "",
                            "Add work log interval"),
                    true) {
                @Override
                public void performAction(ActionEvent e) {
                    supportedClassList.clear();
                    supportedClassList.add(new LocalizedClassWrapper(WorkLogInterval.class,
                            I18n.widgetI18n("WorkLogEntriesForm.Interval", "Interval")));
                    WorkLogEntriesForm.super.handleAdd();
                }
            };
            getSuperTable().addTableAction(addIntervalAction);
        }
    }

    /**
     * Checks each user's events in date order, comparing every event with that user's immediately
     * preceding event; intervals are skipped. For example, if user 7 has events at 08:00, 12:00
     * and 16:00, the 08:00 event has no predecessor and is never flagged. The 12:00 event is
     * checked against 08:00, and the 16:00 event against 12:00.
     */
    private void recreateInvalidWorklogEntries() {
        List<WorkLogEntrySummary> workLogEventSummaries = new ArrayList<>();
        for (int i = 0; i < getListModel().getSize(); i++) {
            WorkLogEntrySummary summary = ((WorkLogEntrySummary) getListModel().getElementAt(i));
            if (!summary.isInterval()) {
                workLogEventSummaries.add(summary);
            }
        }
        // Sorts ascending by date so that the map below always holds the latest earlier event.
        // Every summary must have a non-null date.
        Collections.sort(workLogEventSummaries, new Comparator<WorkLogEntrySummary>() {
            @Override
            public int compare(WorkLogEntrySummary o1, WorkLogEntrySummary o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        });
        // A fresh set replaces the old one, so rows that have become valid lose their red color.
        invalidWorklogEntrySummaries = new HashSet<>();
        // Keyed by user id, so events of different users that interleave in time are checked
        // independently of each other.
        Map<Long, WorkLogEntrySummary> map = new HashMap<>();
        for (WorkLogEntrySummary event : workLogEventSummaries) {
            WorkLogEntrySummary previousEvent = map.get(event.getUserId());
            if (previousEvent != null) {
                if (!WorkLogUtils.isEventValid(previousEvent, event)) {
                    invalidWorklogEntrySummaries.add(event);
                }
            }
            // The map is updated even when the event is invalid, so a flagged event still becomes
            // the predecessor for that user's next event.
            map.put(event.getUserId(), event);
        }
    }

    /**
     * One WorkLogEntryForm edits both events and intervals.
     */
    @Override
    protected AbstractEditForm<WorkLogEntrySummary> createEditForm() {
        return new WorkLogEntryForm();
    }

    /**
     * The last string of each provider matches a getter on WorkLogEntrySummary: date, type,
     * userFullName, description and workstationName. The list is copied into an ArrayList because
     * Arrays.asList is fixed-size, and LastModifiedColumns.addTo appends further columns to it.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        List<PropertyPathTableColumnProvider> list = new ArrayList<>(
                Arrays.asList(
                        new PropertyPathTableColumnProvider("date",
                                I18n.i18n("Worklog.Entry.DateColumn", "Date"), Date.class, "date",
                                new WorkLogDateWrapperTableCellRenderer()),
                        new PropertyPathTableColumnProvider("eventType",
                                I18n.i18n("Worklog.Entry.EventTypeColumn", "Event type"), String.class, "type"),
                        new PropertyPathTableColumnProvider("user.username",
                                I18n.i18n("Worklog.Entry.UserTypeColumn", "User"), String.class, "userFullName"),
                        new PropertyPathTableColumnProvider("description",
                                I18n.i18n("Worklog.Entry.DescriptionColumn", "Description"), String.class,
                                "description"),
                        new PropertyPathTableColumnProvider("workstationName",
                                I18n.i18n("Worklog.Entry.WorkstationColumn", "Workstation"), Workstation.class,
                                "workstationName")));
        LastModifiedColumns.addTo(list);
        return list;
    }

    /**
     * One row type serves both entry kinds. dataClass tells them apart, and the typed constructors
     * and update set exactly one of eventType or intervalType.
     */
    public static class WorkLogEntrySummary implements DataSummary<WorkLogEntry> {

        private Long id;
        private Long userId;
        /**
         * Used by getDataObject to load the right entity and by isInterval.
         */
        private Class<? extends WorkLogEntry> dataClass;
        private Date date;
        private WorkLogEventType eventType;
        private WorkLogIntervalType intervalType;
        private String userFullName;
        private String description;
        private String workstationName;
        /**
         * Set only for intervals; it stays null for events.
         */
        private Integer duration;
        private String lastModifiedBy;
        private Date lastModifiedTimestamp;

        public WorkLogEntrySummary() {
        }

        /**
         * Leaves eventType, intervalType, duration and the last-modified fields null for the
         * delegating constructors to fill in.
         */
        public WorkLogEntrySummary(Long id, Date date, String userFullName, String description, String workstationName,
                Long userId, Class<? extends WorkLogEntry> dataClass) {
            super();
            this.id = id;
            this.dataClass = dataClass;
            this.date = date;
            this.userFullName = userFullName;
            this.description = description;
            this.workstationName = workstationName;
            this.userId = userId;
        }

        public WorkLogEntrySummary(Long id, Date date, WorkLogEventType eventType, String userFullName,
                String description, String workstationName, Long userId, String lastModifiedBy,
                Date lastModifiedTimestamp) {
            this(id, date, userFullName, description, workstationName, userId, WorkLogEvent.class);
            this.eventType = eventType;
            this.intervalType = null;
            this.duration = null;
            this.lastModifiedBy = lastModifiedBy;
            this.lastModifiedTimestamp = lastModifiedTimestamp;
        }

        /**
         * Truncates the date to the day, so interval rows render as a date only.
         */
        public WorkLogEntrySummary(Long id, Date date, WorkLogIntervalType intervalType, String userFullName,
                String description, String workstationName, Long userId, String lastModifiedBy,
                Date lastModifiedTimestamp, Integer duration) {
            this(id, DateUtils.truncToDate(date), userFullName, description, workstationName, userId,
                    WorkLogInterval.class);
            this.eventType = null;
            this.intervalType = intervalType;
            this.duration = duration;
            this.lastModifiedBy = lastModifiedBy;
            this.lastModifiedTimestamp = lastModifiedTimestamp;
        }

        /**
         * Needs a user with a party and a workstation, because their names are read without null
         * checks.
         */
        public WorkLogEntrySummary(WorkLogEvent event) {
            this(event.getId(), event.getDate(), event.getType(), event.getUser().getParty().getName(),
                    event.getDescription(), event.getWorkstation().getName(), event.getUser().getId(),
                    event.getLastModifiedBy(), event.getLastModifiedTimestamp());
        }

        public WorkLogEntrySummary(WorkLogInterval event) {
            this(event.getId(), DateUtils.truncToDate(event.getDate()), event.getType(),
                    event.getUser().getParty().getName(), event.getDescription(),
                    event.getWorkstation().getName(), event.getUser().getId(), event.getLastModifiedBy(),
                    event.getLastModifiedTimestamp(), event.getDuration());
        }

        /**
         * Loads the row's entity by the stored concrete class and id; Hibernate's get returns null
         * if no row with that id exists.
         */
        @Override
        public WorkLogEntry getDataObject(Session session) {
            return (WorkLogEntry) session.get(dataClass, id);
        }

        /**
         * Always returns the base class, whatever dataClass holds.
         */
        public Class<WorkLogEntry> getDataClass() {
            return WorkLogEntry.class;
        }

        /**
         * Refreshes every field from a saved entity. Any entry that is not a WorkLogEvent is cast
         * to WorkLogInterval, so another subtype would throw ClassCastException. As in the
         * constructors, only the interval date is truncated to the day.
         */
        @Override
        public void update(WorkLogEntry workLogEntry) {
            this.id = workLogEntry.getId();
            if (workLogEntry instanceof WorkLogEvent) {
                WorkLogEvent event = (WorkLogEvent) workLogEntry;
                this.dataClass = WorkLogEvent.class;
                this.eventType = event.getType();
                this.intervalType = null;
                this.duration = null;
                this.date = workLogEntry.getDate();
            } else {
                WorkLogInterval interval = (WorkLogInterval) workLogEntry;
                this.dataClass = WorkLogInterval.class;
                this.eventType = null;
                this.intervalType = interval.getType();
                this.duration = interval.getDuration();
                this.date = DateUtils.truncToDate(workLogEntry.getDate());
            }
            this.userFullName = workLogEntry.getUser().getParty().getName();
            this.description = workLogEntry.getDescription();
            this.workstationName = workLogEntry.getWorkstation().getName();
            this.userId = workLogEntry.getUser().getId();
            this.lastModifiedBy = workLogEntry.getLastModifiedBy();
            this.lastModifiedTimestamp = workLogEntry.getLastModifiedTimestamp();
        }

        /**
         * Unboxes the Long field, so a summary made with the no-argument constructor and never
         * updated throws NullPointerException here.
         */
        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        /**
         * Prefers eventType and falls back to intervalType; if both are null, a
         * NullPointerException is thrown.
         */
        public String getType() {
            return eventType == null ? intervalType.toLocalizedString() : eventType.toLocalizedString();
        }

        public WorkLogEventType getEventType() {
            return eventType;
        }

        public void setEventType(WorkLogEventType eventType) {
            this.eventType = eventType;
        }

        public WorkLogIntervalType getIntervalType() {
            return intervalType;
        }

        public void setIntervalType(WorkLogIntervalType intervalType) {
            this.intervalType = intervalType;
        }

        public String getUserFullName() {
            return userFullName;
        }

        public void setUserFullName(String userFullName) {
            this.userFullName = userFullName;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getWorkstationName() {
            return workstationName;
        }

        public void setWorkstationName(String workstationName) {
            this.workstationName = workstationName;
        }

        public Long getUserId() {
            return userId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        /**
         * A summary whose dataClass is still null counts as an event here, so it is included in
         * the sequence check.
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

    /**
     * Returns the live list that the add actions fill.
     */
    @Override
    protected List<LocalizedClassWrapper> getSupportedClassList() {
        return supportedClassList;
    }

    /**
     * Shows a date-only format when the value equals its own day truncation, and a date-time
     * format otherwise. Interval dates are truncated, so they always show as dates. An event
     * logged exactly at midnight also shows without a time. A null value would throw at the equals
     * call.
     */
    public static class WorkLogDateWrapperTableCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            Date date = (Date) value;
            DateFormatKey dateFromatKey = date.equals(DateUtils.truncToDate(date)) ? DateFormatKey.SHORT_DATE_ZEROPAD
                    : DateFormatKey.SHORT_DATETIME_ZEROPAD;
            return super.getTableCellRendererComponent(table, I18n.i18n(date, dateFromatKey), isSelected, hasFocus,
                    row, column);
        }
    }
}
