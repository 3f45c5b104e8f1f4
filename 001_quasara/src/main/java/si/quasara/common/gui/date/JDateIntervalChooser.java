/*
 * Edits a DateTimeInterval through a from-date field and a to-date field, translating between what
 * the fields show and the interval handed out, whose end is the last inclusive millisecond.
 * Whole-day intervals can be shifted by the organization unit's day boundary on the way in; the
 * shift is removed again before matching predefined intervals. When a storage key is set, every
 * read of the interval writes it into the current user's internal properties, both as a predefined
 * Interval and as absolute values, and setting the key restores it. Giving an organization unit
 * adds a button to the from field that opens a dialog of recent sales intervals loaded from the
 * database.
 */
package si.quasara.common.gui.date;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.widget.NewBoundComponent;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * Class that enables choosing a date interval.
 *
 * This is mostly a wrapper for two JDateField objects, but it also adds
 * storing of last used date intervals inside user properties.
 *
 */
@Deprecated
public class JDateIntervalChooser extends JPanel implements NewBoundComponent {

    private static final int NUMBER_OF_DISPLAYED_SALES_INTERVALS = 5;

    private Long organizationUnitId;
    private String storageKey;
    /**
     * When true, whole-day intervals passed to setDateTimeInterval are shifted by the organization
     * unit's day boundary, and the shift is undone before a stored interval is matched to a
     * predefined Interval.
     */
    private boolean useDefaultDayBoundary = true;

    /**
     * The from field is the inner FromDateField, whose setDateTimeInterval routes back into this
     * chooser, so edits of the whole interval go through one path.
     */
    private FromDateField fromDateField = new FromDateField();
    private JDateField toDateField = new JDateField(true, false);

    private String boundProperty;
    private JLabel toLabel;

    public JDateIntervalChooser() {
        this(null);
    }

    public JDateIntervalChooser(DateTimeInterval dateTimeInterval) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));

        add(fromDateField);
        toLabel = new JLabel("  " + I18n.i18n(
            "JDateIntervalChooser.ToLabel", "to").trim() + "  ");
        add(toLabel);
        add(toDateField);
        setDateTimeInterval(dateTimeInterval);
    }

    /**
     * Reports the from field's baseline so that baseline-aligned layouts line this panel up with
     * neighbouring labels.
     */
    @Override
    public int getBaseline(int width, int height) {
        return fromDateField.getBaseline(width, height);
    }

    /**
     * A DateInterval is widened into a DateTimeInterval and then goes through the same
     * day-boundary and to-date conversion.
     */
    public void setDateInterval(DateInterval dateInterval) {
        setDateTimeInterval(dateInterval == null
            ? null : new DateTimeInterval(dateInterval));
    }

    public void setToDateFieldVisible(boolean visible) {
        toLabel.setVisible(visible);
        toDateField.setVisible(visible);
    }

    public void setDateTimeInterval(DateTimeInterval dateTimeInterval) {
        // FromDateField redirects its own setDateTimeInterval here, so a call can arrive before
        // both fields are assigned; such calls are ignored.
        if (fromDateField == null || toDateField == null) {
            return;
        }
        dateTimeInterval = decorateWithDefaultDayBoundary(dateTimeInterval);
        // setSuperDateTimeInterval is used rather than setDateTimeInterval, because the latter on
        // FromDateField calls back into this method.
        fromDateField.setSuperDateTimeInterval(
            fromDateField.convertDateToDateInterval(dateTimeInterval == null
            ? null : dateTimeInterval.getFromDate()));
        toDateField.setDate(createToDate(dateTimeInterval));
    }

    /**
     * Turns the inclusive interval end into the value the to field shows. If one millisecond later
     * is midnight, the interval ends on a whole day and the field shows that day itself: an end of
     * 23:59:59.999 on day D shows as D. Otherwise the field shows the exclusive instant: an end of
     * 05:59:59.999 shows as 06:00.
     */
    private Date createToDate(DateTimeInterval dateTimeInterval) {
        if (dateTimeInterval == null) {
            return null;
        }
        if (dateTimeInterval.getToDate() == null) {
            return null;
        }
        Date toDatePlusOne = DateUtils.addMiliseconds(dateTimeInterval.getToDate(), 1);
        if (toDatePlusOne.equals(DateUtils.truncToDate(toDatePlusOne))) {
            return DateUtils.truncToDate(dateTimeInterval.getToDate());
        } else {
            return toDatePlusOne;
        }
    }

    public DateTimeInterval getDateTimeInterval() {
        return getDateTimeInterval(true);
    }

    /**
     * Reverses createToDate. A to value with no time part is replaced by the end of the to field's
     * own interval when that is a day interval; any other value is moved back one millisecond, so
     * 06:00 becomes 05:59:59.999. With the flag false, two empty fields give null instead of an
     * interval with no ends. Every call, including those behind getFromDate, getToDate,
     * getDateInterval and the bound-property methods, stores the result when a storage key is set.
     */
    public DateTimeInterval getDateTimeInterval(boolean returnEmptyIntervalWhenNull) {
        Date fromDate = fromDateField.getDate();
        Date toDate = toDateField.getDate();

        if (toDate != null) {
            if (DateUtils.isDateNotTimestamp(toDate) && toDateField.getDateTimeInterval().isDayInterval()) {
                toDate = toDateField.getDateTimeInterval().getToDate();
            } else {
                toDate = DateUtils.addMiliseconds(toDate, -1);
            }
        }

        DateTimeInterval dateTimeInterval;
        if (returnEmptyIntervalWhenNull) {
            dateTimeInterval = new DateTimeInterval(fromDate, toDate);
        } else {
            dateTimeInterval = fromDate == null && toDate == null
                ? null : new DateTimeInterval(fromDate, toDate);
        }
        if (getStorageKey() != null) {
            storeDateInterval(dateTimeInterval);
        }
        return dateTimeInterval;
    }

    /**
     * Shifts both ends by the day boundary only when isDecoratable agrees. With a 06:00 boundary,
     * day D 00:00 to D 23:59:59.999 becomes D 06:00 to D+1 05:59:59.999, which createToDate then
     * shows as D+1 06:00.
     */
    private DateTimeInterval decorateWithDefaultDayBoundary(DateTimeInterval dateTimeInterval) {
        if (isDecoratable(dateTimeInterval)) {
            TimeOfDay dayBoundary =
                OrganizationUnitSettings.getInstance().getDayBoundary();
            return new DateTimeInterval(
                DateUtils.addMillis(dateTimeInterval.getFromDate(), dayBoundary),
                DateUtils.addMillis(dateTimeInterval.getToDate(), dayBoundary));
        } else {
            return dateTimeInterval;
        }
    }

    /**
     * Undoes the day-boundary shift before the interval is matched against a predefined Interval,
     * so a shifted "today" is still stored as TODAY. The boundary is subtracted whenever both ends
     * are set and useDefaultDayBoundary is on.
     */
    private DateTimeInterval getDateTimeIntervalWithoutDayBoundary(DateTimeInterval dateTimeInterval) {
        if (dateTimeInterval == null
            || dateTimeInterval.getFromDate() == null
            || dateTimeInterval.getToDate() == null
            || !isUseDefaultDayBoundary()) {
            return dateTimeInterval;
        }
        TimeOfDay dayBoundary =
            OrganizationUnitSettings.getInstance().getDayBoundary();
        return new DateTimeInterval(
            DateUtils.subtractMillis(dateTimeInterval.getFromDate(), dayBoundary),
            DateUtils.subtractMillis(dateTimeInterval.getToDate(), dayBoundary));
    }

    /**
     * True only for a whole-day interval: both ends set, the flag on, the start at midnight and
     * the end one millisecond before midnight. Intervals that already carry times are left as they
     * are.
     */
    private boolean isDecoratable(DateTimeInterval dateTimeInterval) {
        if (dateTimeInterval == null
            || dateTimeInterval.getFromDate() == null
            || dateTimeInterval.getToDate() == null) {
            return false;
        } else if (isUseDefaultDayBoundary()) {
            return DateUtils.isDateNotTimestamp(dateTimeInterval.getFromDate())
                && DateUtils.isDateNotTimestamp(DateUtils.addMiliseconds(dateTimeInterval.getToDate(), 1));
        } else {
            return false;
        }
    }

    public Date getFromDate() {
        return getDateTimeInterval(true).getFromDate();
    }

    public Date getToDate() {
        return getToDate(false);
    }

    /**
     * With true, the raw to-field value is returned, which is either the last day itself or an
     * exclusive instant. With false, the inclusive end comes from getDateTimeInterval, which also
     * stores the interval.
     */
    public Date getToDate(boolean returnActualDateEntered) {
        if (returnActualDateEntered) {
            return toDateField.getDate();
        } else {
            return getDateTimeInterval(true).getToDate();
        }
    }

    public String getStorageKey() {
        return storageKey;
    }

    /**
     * Optional property.
     * Used for storing and later restoring the last picked date interval. Every time the interval
     * is read, it is stored along with given key, and it is restored when the key is set.
     * @param storageKey unique storage key per component instance
     */
    public void setStorageKey(String storageKey) {
        this.storageKey = storageKey;
        // The relative Interval is tried first, so a stored TODAY restores to the current day
        // rather than the day it was saved. The saved absolute ends are used only when no
        // predefined Interval is read back.
        Interval interval = getInternalUserProperties().getEnumProperty(
            getRelativeIntervalStorageKey(), Interval.class, null);
        if (interval == null) {
            setDateTimeInterval(getInternalUserProperties().getDateTimeIntervalProperty(getAbsoluteIntervalStorageKey()));
        } else {
            setDateTimeInterval(interval.getDateTimeInterval());
        }
    }

    private InternalUserProperties getInternalUserProperties() {
        return User.currentUser().getInternalProperties();
    }

    private String getAbsoluteIntervalStorageKey() {
        return "JDateIntervalChooser." + storageKey + ".SelectedDateInterval.Absolute";
    }

    private String getRelativeIntervalStorageKey() {
        return "JDateIntervalChooser." + storageKey + ".SelectedDateInterval.Relative";
    }

    private void storeDateInterval(DateTimeInterval dateTimeInterval) {
        // Both keys are written on every call. The relative value passed is null when the
        // interval, once the day boundary is removed, equals none of the predefined intervals.
        getInternalUserProperties().setProperty(getRelativeIntervalStorageKey(),
            Interval.fromDateTimeInterval(
            getDateTimeIntervalWithoutDayBoundary(dateTimeInterval)));
        getInternalUserProperties().setProperty(getAbsoluteIntervalStorageKey(), dateTimeInterval);
    }

    public boolean isUseDefaultDayBoundary() {
        return useDefaultDayBoundary;
    }

    public void setUseDefaultDayBoundary(boolean useDefaultDayBoundary) {
        this.useDefaultDayBoundary = useDefaultDayBoundary;
    }

    public void setOrganizationUnit(Party organizationUnit) {
        setOrganizationUnitId(organizationUnit == null ? null : organizationUnit.getId());
    }

    /**
     * Each non-null id builds a new sales-interval button and hands it to the from field as its
     * extra popup component; a null id adds nothing. The dialog loads its list from the database
     * when the button is pressed, not when the id is set.
     */
    public void setOrganizationUnitId(Long id) {
        this.organizationUnitId = id;
        if (organizationUnitId != null) {
            MgButton salesIntervalsButton = new MgButton(
                I18n.widgetI18n("JDateIntervalChooser.SalesIntervalMenu", "Sales interval: "));
            fromDateField.setAdditionalPopupComponent(salesIntervalsButton);

            salesIntervalsButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        final JPanel panel = new JPanel(new BorderLayout());
                        panel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
                        // The list holds SalesInterval objects, and the renderer below swaps each
                        // one for its localized date-interval text.
                        final JList list = new JList(
                            findSalesIntervals(0).toArray());
                        list.setCellRenderer(new DefaultListCellRenderer() {
                                @Override
                                public Component getListCellRendererComponent(
                                    JList list, Object value, int index,
                                    boolean isSelected, boolean cellHasFocus) {
                                    value = ((SalesInterval) value).getDateInterval().toLocalizedString();
                                    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                                }
                            });
                        panel.add(new JScrollPane(list));
                        final JOkCancel okCancel = new JOkCancel();
                        panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);
                        final MgDialog dialog = new MgDialog(JDateIntervalChooser.this,
                            I18n.i18n("JDateIntervalChooser.OtherSalesIntervalDialog.Title", "Select sales interval"), true, panel);
                        // The chosen sales interval goes through setDateTimeInterval, so the
                        // day-boundary rule applies to it. With no selection, the dialog is only
                        // closed.
                        okCancel.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    SalesInterval selectedSalesInterval = (SalesInterval) list.getSelectedValue();
                                    if (selectedSalesInterval != null) {
                                        setDateTimeInterval(selectedSalesInterval.getDateInterval());
                                    }
                                    dialog.dispose();
                                }
                            });
                        dialog.setVisible(true);
                    }
                });
        }
    }

    public void setShowingSeconds(boolean showingSeconds) {
        // intentionally does nothing
    }

    /**
     * A flat, unfocusable icon button. Releasing the mouse on it fires the postTip action that
     * Swing's tooltip manager registers for components with a tooltip, so the tooltip shows on
     * click instead of after hovering. Without that action, the click does nothing.
     */
    private static class DayBoundaryInfoButton extends JButton {
        private DayBoundaryInfoButton() {
            setMargin(new Insets(2, 3, 2, 3));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setContentAreaFilled(false);
            setFocusable(false);
            setBorderPainted(false);
            setIcon(new ImageIcon(getClass().getResource("/icons16/Symbol Information.png")));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    JButton button = (JButton) e.getSource();
                    Action action = button.getActionMap().get("postTip");
                    if (action != null) {
                        action.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_FIRST, "postTip"));
                    }
                }
            });
        }
    }

    /**
     * The predefined interval is computed from the current time at each call.
     */
    public void setPredefinedDateInterval(Interval interval) {
        setDateTimeInterval(interval.getDateTimeInterval());
    }

    /**
     * Opens a Hibernate session for this query only and closes it in finally, even when the query
     * throws.
     */
    private List<SalesInterval> findSalesIntervals(int count) {
        Session session = HibernateUtils.createSession();
        try {
            return SalesIntervalDAO.getInstance(session).findRecentSalesIntervals(organizationUnitId, count);
        } finally {
            session.close();
        }
    }

    public void setTimeEnabled(boolean timeEnabled) {
        fromDateField.setTimeEnabled(timeEnabled);
        toDateField.setTimeEnabled(timeEnabled);
    }

    public void setYearEnabled(boolean yearEnabled) {
        fromDateField.setYearEnabled(yearEnabled);
        toDateField.setYearEnabled(yearEnabled);
    }

    public boolean isTimeEnabled() {
        return fromDateField.isTimeEnabled();
    }

    /**
     * True when either field holds input.
     */
    public boolean isEntered() {
        return fromDateField.isEntered() || toDateField.isEntered();
    }

    public void setMillisEnabled(boolean millisEnabled) {
        fromDateField.setMillisEnabled(millisEnabled);
        toDateField.setMillisEnabled(millisEnabled);
    }

    public void setSecondsEnabled(boolean secondsEnabled) {
        fromDateField.setSecondsEnabled(secondsEnabled);
        toDateField.setSecondsEnabled(secondsEnabled);
    }

    public void reset() {
        fromDateField.reset();
        toDateField.reset();
    }

    /**
     * Reports only the from field, although setRequired sets both fields.
     */
    public boolean isRequired() {
        return fromDateField.isRequired();
    }

    public void setRequired(boolean required) {
        fromDateField.setRequired(required);
        toDateField.setRequired(required);
    }

    public DateInterval getDateInterval() {
        return getDateInterval(true);
    }

    /**
     * getDateTimeInterval(false) is always evaluated, and in the non-null case the interval is
     * read a second time, so with a storage key it is stored once or twice. With the flag false
     * and both fields empty, the result is null.
     */
    public DateInterval getDateInterval(boolean returnEmptyIntervalWhenNull) {
        return getDateTimeInterval(false) == null && !returnEmptyIntervalWhenNull
            ? null : getDateTimeInterval().toDateInterval();
    }

    public boolean isExcessiveDateOffsetWarningEnabled() {
        return fromDateField.isExcessiveDateOffsetWarningEnabled();
    }

    public void setExcessiveDateOffsetWarningEnabled(boolean enabled) {
        fromDateField.setExcessiveDateOffsetWarningEnabled(enabled);
        toDateField.setExcessiveDateOffsetWarningEnabled(enabled);
    }

    public JLabel getLabel() {
        return MgWidgetUtils.getLabel(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        fromDateField.setEnabled(enabled);
        toDateField.setEnabled(enabled);
    }

    /**
     * The value's type must match the time setting: a DateTimeInterval when time is enabled and a
     * DateInterval otherwise, or the cast throws ClassCastException.
     */
    public void setBoundPropertyValue(Object value) {
        if (isTimeEnabled()) {
            setDateTimeInterval((DateTimeInterval) value);
        } else {
            setDateInterval((DateInterval) value);
        }
    }

    @Override
    public Object getBoundPropertyValue() {
        return isTimeEnabled() ? getDateTimeInterval() : getDateInterval();
    }

    /**
     * Compares using the variants that return null for two empty fields, so an empty chooser is
     * compared as null rather than as an interval with no ends.
     */
    public boolean isModified(Object obj) {
        return ObjectUtils.isDifferent(isTimeEnabled()
            ? getDateTimeInterval(false) : getDateInterval(false), obj);
    }

    public String getBoundProperty() {
        return boundProperty;
    }

    public void setBoundProperty(String boundProperty) {
        this.boundProperty = boundProperty;
    }

    public void setEditable(boolean editable) {
        fromDateField.setEditable2(editable);
        toDateField.setEditable2(editable);
    }

    /**
     * Relative intervals, resolved against the current time each time they are read.
     */
    public static enum Interval {
        YESTERDAY, TODAY, LAST_WEEK, CURRENT_WEEK, LAST_MONTH, CURRENT_MONTH;

        public DateTimeInterval getDateTimeInterval() {
            switch (this) {
                case YESTERDAY:
                    return DateTimeInterval.wholeDayYesterday();
                case TODAY:
                    return DateTimeInterval.wholeDayToday();
                case LAST_WEEK:
                    return DateTimeInterval.wholeLastWeek();
                case CURRENT_WEEK:
                    return DateTimeInterval.wholeCurrentWeek();
                case LAST_MONTH:
                    return DateTimeInterval.wholeLastMonth();
                case CURRENT_MONTH:
                    return DateTimeInterval.wholeCurrentMonth();
                default:
                    return null;
            }
        }

        /**
         * Checks the intervals in declaration order and returns the first whose current value
         * equals the argument. It returns null when nothing matches, which includes a null
         * argument.
         */
        public static Interval fromDateTimeInterval(DateTimeInterval dateTimeInterval) {
            if (DateTimeInterval.wholeDayYesterday().equals(dateTimeInterval)) {
                return YESTERDAY;
            } else if (DateTimeInterval.wholeDayToday().equals(dateTimeInterval)) {
                return TODAY;
            } else if (DateTimeInterval.wholeLastWeek().equals(dateTimeInterval)) {
                return LAST_WEEK;
            } else if (DateTimeInterval.wholeCurrentWeek().equals(dateTimeInterval)) {
                return CURRENT_WEEK;
            } else if (DateTimeInterval.wholeLastMonth().equals(dateTimeInterval)) {
                return LAST_MONTH;
            } else if (DateTimeInterval.wholeCurrentMonth().equals(dateTimeInterval)) {
                return CURRENT_MONTH;
            } else {
                return null;
            }
        }
    }

    public static void main(String[] args) {
        new JDateIntervalChooser();
    }

    /**
     * Built with super(true, true), where the to field uses (true, false). The overrides hide the
     * second calendar button and keep single-date sizing.
     */
    private class FromDateField extends JDateField {
        public FromDateField() {
            super(true, true);
        }

        @Override
        protected boolean shouldSecondCalendarButtonBeVisible() {
            return false;
        }

        @Override
        protected boolean shouldPreferredSizeActLikeIntervalSelectionIsEnabled() {
            return false;
        }

        /**
         * Redirects interval edits made on the from field to the chooser, so the day-boundary and
         * to-date conversion are applied to both fields together.
         */
        @Override
        public void setDateTimeInterval(DateTimeInterval dateTimeInterval) {
            JDateIntervalChooser.this.setDateTimeInterval(dateTimeInterval);
        }

        /**
         * Sets the field's own interval directly. The chooser uses this so that it does not
         * re-enter its own setDateTimeInterval.
         */
        public void setSuperDateTimeInterval(DateTimeInterval dateTimeInterval) {
            super.setDateTimeInterval(dateTimeInterval);
        }

    }
}
