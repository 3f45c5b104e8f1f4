/*
 * Lists work-log entries of two kinds, single events and day-based intervals, as
 * WorkLogEntrySummary rows. A filter form and a polymorphic edit form serve these rows. After
 * every table model change, the form recomputes which event rows are invalid. It sorts all events
 * by date, walks them per user, and lets WorkLogUtils.isEventValid judge each event against that
 * user's previous one; the row decorator paints failed rows red. Summaries copy their fields from
 * the loaded entity and fetch the concrete entity back by class and id. Interval dates are cut to
 * the day, and the date renderer shows a time only when the value has one.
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

public class WorkLogEntriesForm extends PolymorphicJTableAndEditForm<AbstractEditForm<WorkLogEntriesForm.WorkLogEntrySummary>, WorkLogEntriesForm.WorkLogEntrySummary> {

    /**
     * Rebuilt from scratch on every table model event and read by the row decorator; membership
     * goes by object identity, since WorkLogEntrySummary defines no equals or hashCode.
     */
    private Set<WorkLogEntrySummary> invalidWorklogEntrySummaries;

    public WorkLogEntriesForm() {
        super(I18n.i18n("WorkLogEntriesForm.Title", "Work log entries"), new JSuperTable(getTableColumnProviders()),
                new WorkLogFilterForm(), true, true, true, true);


        superTable.setRowDecorator(new TableRowDecorator() {

            @Override
            public Color getRowTextColor(int rowIndex, Object rowData) {
                // Only rows in the invalid set get a colour; every other row returns null.
                return invalidWorklogEntrySummaries.contains(rowData) ? Color.RED : null;
            }
        });

        // Listening on the table model keeps the invalid set in step with every change the model
        // reports.
        superTable.getTable().getModel().addTableModelListener(new TableModelListener() {


            @Override
            public void tableChanged(TableModelEvent e) {
                recreateInvalidWorklogEntries();
            }
        });
    }

    private void recreateInvalidWorklogEntries() {
        // first object in the list is the oldest
        List<WorkLogEntrySummary> workLogEventSummaries = new ArrayList<>();
        // Rows are read through the list model; intervals are skipped because only events take
        // part in validation.
        for (int i=0; i<getListModel().getSize(); i++) {
            WorkLogEntrySummary summary = (WorkLogEntrySummary) getListModel().getElementAt(i);
            if (!summary.isInterval()) {
                workLogEventSummaries.add(summary);
            }
        }
        // Ascending by date, so each event is compared with the one just before it in time;
        // Collections.sort is stable, so equal dates keep list-model order.
        Collections.sort(workLogEventSummaries, new Comparator<WorkLogEntrySummary>() {
            @Override
            public int compare(WorkLogEntrySummary o1, WorkLogEntrySummary o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        });


        invalidWorklogEntrySummaries = new HashSet<>();
        // Maps each user id to that user's latest event seen so far, so events of several users
        // can be interleaved in a single pass.
        Map<Long, WorkLogEntrySummary> map = new HashMap<>();
        for (WorkLogEntrySummary event : workLogEventSummaries) {
            WorkLogEntrySummary previousEvent = map.get(event.getUserId());
            // A user's first event has nothing to compare with and is never marked invalid.
            // Example: user 7 has events at 08:00, 12:00 and 16:00; 12:00 is checked against
            // 08:00, 16:00 against 12:00, and each one that fails is added.
            if (previousEvent != null) {
                if (WorkLogUtils.isEventValid(previousEvent, event)) {
                    // good
                } else {
                    invalidWorklogEntrySummaries.add(event);
                }
            }
            // Stored whether valid or not, so every event is judged against its direct predecessor
            // for the same user.
            map.put(event.getUserId(), event);
        }
    }

    @Override
    protected AbstractEditForm<WorkLogEntrySummary> createEditForm() {
        return new WorkLogEntryForm();
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // Each provider gives a column id, a localized title, a value class and the summary
        // property read for the cell; the date column uses the renderer below. Arrays.asList is
        // fixed-size, so it is copied into an ArrayList before LastModifiedColumns.addTo receives
        // it.
        List<PropertyPathTableColumnProvider> list = new ArrayList<>(Arrays.asList(
                new PropertyPathTableColumnProvider(
                        "date",
                        I18n.i18n("Worklog.Entry.DateColumn", "Date"),
                        java.util.Date.class,
                        "date",
                        new WorkLogDateWrapperTableCellRenderer()),
                new PropertyPathTableColumnProvider("eventType",
                        I18n.i18n("Worklog.Entry.EventTypeColumn", "Event type"),
                        String.class,
                        "type"),
                new PropertyPathTableColumnProvider("user.username",
                        I18n.i18n("Worklog.Entry.UserTypeColumn", "User"),
                        String.class,
                        "userFullName"),
                new PropertyPathTableColumnProvider("description",
                        I18n.i18n("Worklog.Entry.DescriptionColumn", "Description"),
                        String.class,
                        "description"),
                new PropertyPathTableColumnProvider("workstationName",
                        I18n.i18n("Worklog.Entry.WorkstationColumn", "Workstation"),
                        Workstation.class,
                        "workstationName")));
        LastModifiedColumns.addTo(list);
        return list;

    }


    /**
     * A flat table row for either an event or an interval. dataClass tells which kind it is; the
     * typed constructors and update set one of eventType and intervalType and leave the other
     * null.
     */
    public static class WorkLogEntrySummary implements DataSummary<WorkLogEntry> {

        private Long id;
        private Long userId;
        private Class<? extends WorkLogEntry> dataClass;
        private Date date;
        private WorkLogEventType eventType;
        private WorkLogIntervalType intervalType;
        private String userFullName;
        private String description;
        private String workstationName;
        private Integer duration;
        private String lastModifiedBy;
        private Date lastModifiedTimestamp;

        public WorkLogEntrySummary() {}

        /**
         * Base constructor shared by the typed ones; it sets no type, duration or last-modified
         * fields.
         */
        public WorkLogEntrySummary(Long id, Date date, String userFullName, String description, String workstationName, Long userId, Class<? extends WorkLogEntry> dataClass) {
            this.id = id;
            this.dataClass = dataClass;
            this.date = date;
            this.userFullName = userFullName;
            this.description = description;
            this.workstationName = workstationName;
            this.userId = userId;
        }

        public WorkLogEntrySummary(Long id, Date date, WorkLogEventType eventType, String userFullName, String description, String workstationName, Long userId, String lastModifiedBy, Date lastModifiedTimestamp) {
            this(id, date, userFullName, description, workstationName, userId, WorkLogEvent.class);
            this.eventType = eventType;
            this.intervalType = null;
            this.duration = null;
            this.lastModifiedBy = lastModifiedBy;
            this.lastModifiedTimestamp = lastModifiedTimestamp;
        }
        public WorkLogEntrySummary(Long id, Date date, WorkLogIntervalType intervalType, String userFullName, String description, String workstationName, Long userId, String lastModifiedBy, Date lastModifiedTimestamp, Integer duration) {
            // Interval dates are truncated to the day here, so rows and the date renderer treat
            // them as date-only.
            this(id, DateUtils.truncToDate(date), userFullName, description, workstationName, userId, WorkLogInterval.class);
            this.eventType = null;
            this.intervalType = intervalType;
            this.duration = duration;
            this.lastModifiedBy = lastModifiedBy;
            this.lastModifiedTimestamp = lastModifiedTimestamp;
        }


        public WorkLogEntrySummary(WorkLogEvent event) {
            // The user's name comes from the user's party, so the event needs a user with a party
            // as well as a workstation.
            this(event.getId(), event.getDate(), event.getType(), event.getUser().getParty().getName(), event.getDescription(), event.getWorkstation().getName(), event.getUser().getId(),
                    event.getLastModifiedBy(), event.getLastModifiedTimestamp());
        }

        public WorkLogEntrySummary(WorkLogInterval event) {
            this(event.getId(), DateUtils.truncToDate(event.getDate()), event.getType(), event.getUser().getParty().getName(), event.getDescription(), event.getWorkstation().getName(), event.getUser().getId(),
                    event.getLastModifiedBy(), event.getLastModifiedTimestamp(), event.getDuration());
        }

        @Override
        public WorkLogEntry getDataObject(Session session) {
            // session.get with the stored concrete class loads either a WorkLogEvent or a
            // WorkLogInterval by id.
            return (WorkLogEntry) session.get(dataClass, id);
        }

        public Class<WorkLogEntry> getDataClass() {
            // Always reports the common base class, whatever dataClass holds.
            return WorkLogEntry.class;
        }

        @Override
        public void update(WorkLogEntry workLogEntry /* could be subclass */) {
            // Anything that is not a WorkLogEvent is cast to WorkLogInterval; for intervals the
            // date is truncated just as in the constructors, and the unused type and duration
            // fields are reset to null.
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

        public String getType() {
            // Returns the localized label of whichever type is set; when eventType is null,
            // intervalType is read.
            return eventType == null ?
                    intervalType.toLocalizedString() :
                    eventType.toLocalizedString();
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

        public boolean isInterval() {
            // Compares against the class set at construction or by update;
            // recreateInvalidWorklogEntries uses it to leave intervals out of validation.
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
        // Pairs each of the two entry classes a summary's dataClass can hold with a localized
        // label.
        return Arrays.asList(
                new LocalizedClassWrapper(WorkLogEvent.class, I18n.widgetI18n("WorkLogEntriesForm.Entry", "Entry")),
                new LocalizedClassWrapper(WorkLogInterval.class, I18n.widgetI18n("WorkLogEntriesForm.Interval", "Interval")));
    }


    /**
     * Renders Date cells and picks a date-only format when the value has no time part.
     */
    public static class WorkLogDateWrapperTableCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Date date = (Date) value;
            // Example: an interval stored at midnight equals its truncation and shows as a
            // zero-padded short date; an event at 14:30 does not, and shows both date and time.
            // The cell value must be a non-null Date.
            DateFormatKey dateFromatKey = date.equals(DateUtils.truncToDate(date)) ? DateFormatKey.SHORT_DATE_ZEROPAD : DateFormatKey.SHORT_DATETIME_ZEROPAD;
            return super.getTableCellRendererComponent(table, I18n.i18n(date, dateFromatKey), isSelected, hasFocus, row, column);
        }

    }
}
