/*
 * A Swing panel for picking a date interval: the top row holds from and to date fields with time
 * choosers, and the bottom row holds shortcut buttons for today through last year. Time editing is
 * on exactly when the from time chooser is visible. The link-styled button reveals both choosers,
 * and setDateTimeInterval shows or hides them to match an incoming interval. getDateTimeInterval
 * builds the interval from the fields, validates times, saves it under an optional per-user
 * storage key and, in date-only mode, widens it to whole days shifted by the organization's day
 * boundary. FromDateField routes its own interval changes back into the panel.
 */
package si.quasara.common.gui.date;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.FieldValidationException;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.widget.NewBoundComponent;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * Date interval widget, which places date fields side by side; time of day fields are hidden until requested.<br/>
 */
public class JDateIntervalTimeHideableChooser extends JPanel implements NewBoundComponent {

    /**
     * Suffix for the two user property keys; while it is null, reading the interval saves nothing.
     */
    private String storageKey;

    /**
     * Start date field whose own interval changes are redirected to this panel's
     * setDateTimeInterval.
     */
    private FromDateField fromDateField = new FromDateField();
    /**
     * Link-styled button that reveals the time choosers; it is visible only while they are hidden.
     */
    private MgButton showTimeSelectorsButton = new MgButton(I18n.widgetI18n("JDateIntervalTimeHideableChooser.ShowTimeSelectorsButton", "select time of day"));
    private MgButton todayButton = new MgButton(I18n.widgetI18n("JDateIntervalTimeHideableChooser.today", "Today"));
    private MgButton yesterdayButton = new MgButton(I18n.widgetI18n("JDateIntervalTimeHideableChooser.yesterday", "Yesterday"));
    /**
     * Created in handlePredefinedIntervalButtons because their labels depend on the current date;
     * setButtonsEnabled needs them, so they are null only during construction.
     */
    private MgButton currentMonthButton;
    private MgButton lastMonthButton;
    private MgButton currentYearButton;
    private MgButton lastYearButton;
    /**
     * The visibility of these choosers is the time editing mode; see timeEditingEnabled.
     */
    private JTimeChooser fromTimeField = new JTimeChooser();
    private JDateField toDateField = new JDateField(false, false);
    private JTimeChooser toTimeField = new JTimeChooser();

    private String boundProperty;
    /**
     * Checked by isDecoratable on every shift, so a change takes effect on the next read or set.
     */
    private boolean useDefaultDayBoundary = true;
    private JLabel toLabel;
    /**
     * firstRow holds the fields in one left-aligned line without gaps; secondRow holds the
     * shortcut buttons and can be hidden as a whole.
     */
    private JPanel firstRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private JPanel secondRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

    /**
     * A fresh label each call, because a Swing component can sit in only one container at a time.
     */
    @NotNull
    private JLabel createSpaceLabel() {
        return new JLabel(" ");
    }

    public JDateIntervalTimeHideableChooser() {
        this(null);
    }

    /**
     * Order matters: the date fields are made date-only and the choosers hidden before any
     * interval is set, so setDateTimeInterval starts in date-only mode and switches to time mode
     * only if the interval carries times. A null argument passes null dates to both fields.
     */
    public JDateIntervalTimeHideableChooser(DateTimeInterval dateTimeInterval) {
        super(new BorderLayout(0, 2));
        // Clicking hides the button and opens the time fields. performTimeButtonClick relies on
        // this through doClick.
        showTimeSelectorsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showTimeSelectorsButton.setVisible(false);
                setTimeFieldVisible(true);
            }
        });
        decorateTimeSelectorsButton();

        // Time of day is entered through the separate choosers, so the date fields take dates
        // only.
        fromDateField.setTimeEnabled(false);
        toDateField.setTimeEnabled(false);
        // Starts in date-only mode while the show button keeps its default visibility; the fields
        // are still empty, so the read inside finds nothing to validate.
        setTimeFieldVisible(false);

        firstRow.add(fromDateField);
        firstRow.add(createSpaceLabel());
        firstRow.add(fromTimeField);
        // The translation is trimmed and then padded with two spaces on each side, so the gap
        // stays the same whatever whitespace the text carries.
        final String toString = I18n.i18n("JDateIntervalChooser.ToLabel", "to");
        toLabel = new JLabel("  " + toString.trim() + "  ");
        firstRow.add(toLabel);
        firstRow.add(toDateField);
        firstRow.add(createSpaceLabel());
        firstRow.add(toTimeField);
        firstRow.add(showTimeSelectorsButton);

        handlePredefinedIntervalButtons();
        setDateTimeInterval(dateTimeInterval);

        add(firstRow, BorderLayout.NORTH);
        add(secondRow, BorderLayout.SOUTH);
    }

    /**
     * Keeps the show button and the choosers mutually exclusive, so exactly one of them is
     * visible.
     */
    private void handleTimeFields(boolean visible) {
        showTimeSelectorsButton.setVisible(!visible);
        setTimeFieldVisible(visible);
    }

    /**
     * Makes the button look like a hyperlink: coloured text, no border, fill or rollover effect, a
     * slightly smaller font and a hand cursor.
     */
    private void decorateTimeSelectorsButton() {
        showTimeSelectorsButton.setForeground(new Color(0x2343DB));
        showTimeSelectorsButton.setBorderPainted(false);
        showTimeSelectorsButton.setContentAreaFilled(false);
        showTimeSelectorsButton.setRolloverEnabled(false);
        showTimeSelectorsButton.setFontSizeFactor(0.9f);
        showTimeSelectorsButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * The interval is captured once, so every click applies the same fixed range.
     */
    private void setPredefinedIntervalButtonActionListener(MgButton button, final DateTimeInterval interval) {
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setDateTimeInterval(interval);
            }
        });
    }

    /**
     * All shortcut intervals are computed here, once, from the clock at construction time, and
     * bound to their buttons. Month labels come from DateUtils.createMonthsList, indexed by
     * DateUtils.getMonth of the interval start, then lower-cased and title-cased, so an entry such
     * as "MARCH" shows as "March". Year labels are plain year numbers. The previous year is built
     * with createYearInterval(thisYear - 1).
     */
    private void handlePredefinedIntervalButtons() {
        setPredefinedIntervalButtonActionListener(todayButton, DateTimeInterval.wholeDayToday());
        setPredefinedIntervalButtonActionListener(yesterdayButton, DateTimeInterval.wholeDayYesterday());
        List<String> monthsList = DateUtils.createMonthsList();
        DateTimeInterval currentMonth = DateTimeInterval.wholeCurrentMonth();
        currentMonthButton = new MgButton(StringUtils.toTitleCase(monthsList.get(DateUtils.getMonth(currentMonth.getFromDate())).toLowerCase()));
        setPredefinedIntervalButtonActionListener(currentMonthButton, currentMonth);
        DateTimeInterval lastMonth = DateTimeInterval.wholeLastMonth();
        lastMonthButton = new MgButton(StringUtils.toTitleCase(monthsList.get(DateUtils.getMonth(lastMonth.getFromDate())).toLowerCase()));
        setPredefinedIntervalButtonActionListener(lastMonthButton, lastMonth);
        final DateTimeInterval thisYearInterval = DateTimeInterval.wholeCurrentYear();
        final int thisYear = DateUtils.getYear(thisYearInterval.getFromDate());
        currentYearButton = new MgButton(String.valueOf(thisYear));
        setPredefinedIntervalButtonActionListener(currentYearButton, thisYearInterval);
        final DateTimeInterval lastYearInterval = DateTimeInterval.createYearInterval(thisYear - 1);
        lastYearButton = new MgButton(String.valueOf(DateUtils.getYear(lastYearInterval.getFromDate())));
        setPredefinedIntervalButtonActionListener(lastYearButton, lastYearInterval);

        secondRow.add(todayButton);
        secondRow.add(createSpaceLabel());
        secondRow.add(yesterdayButton);
        secondRow.add(createSpaceLabel());
        secondRow.add(currentMonthButton);
        secondRow.add(createSpaceLabel());
        secondRow.add(lastMonthButton);
        secondRow.add(createSpaceLabel());
        secondRow.add(currentYearButton);
        secondRow.add(createSpaceLabel());
        secondRow.add(lastYearButton);
    }

    /**
     * The interval is read before visibility changes, while the old mode still applies. When
     * switching on from date-only mode, this read does not validate the still empty choosers, so
     * no FieldValidationException is thrown. If the fields hold no times, both choosers are
     * cleared before they are shown, so any time left from earlier is dropped.
     */
    private void setTimeFieldVisible(boolean visible) {
        DateTimeInterval dateTimeInterval = getDateTimeIntervalAsItIs(true);
        if (visible && (dateTimeInterval == null || dateTimeInterval.hasOnlyDates())) {
            fromTimeField.setTime(null);
            toTimeField.setTime(null);
        }
        fromTimeField.setVisible(visible);
        toTimeField.setVisible(visible);
    }

    /**
     * Switches to date-only mode without reading the current interval, so it cannot throw for
     * empty choosers; their values are kept.
     */
    private void hideTimeFields() {
        fromTimeField.setVisible(false);
        toTimeField.setVisible(false);
        showTimeSelectorsButton.setVisible(true);
    }

    @Override
    public int getBaseline(int width, int height) {
        return fromDateField.getBaseline(width, height);
    }

    /**
     * Wraps the date interval in a DateTimeInterval; null is passed on as null.
     */
    public void setDateInterval(DateInterval dateInterval) {
        setDateTimeInterval(dateInterval == null ? null : new DateTimeInterval(dateInterval));
    }

    /**
     * Only the to label and date field are affected; the to time chooser keeps its own visibility.
     */
    public void setToDateFieldVisible(boolean visible) {
        toLabel.setVisible(visible);
        toDateField.setVisible(visible);
    }

    /**
     * Loads an interval into the fields and switches the time mode to match it. With time editing
     * on, a date-only interval is first shifted by the day boundary and its end rounded to the
     * minute. Then the date fields get the dates: an interval with times turns time editing on,
     * and a date-only one turns it off. Finally each chooser takes the time of day of its non-null
     * end. The choosers are set after the mode switch because switching on clears them.
     */
    public void setDateTimeInterval(DateTimeInterval dateTimeInterval) {
        // FromDateField forwards its setDateTimeInterval here, so a call that arrived before both
        // field initializers had run would find the fields null; this guard makes such a call a
        // no-op.
        if (fromDateField == null || toDateField == null) return;
        if (dateTimeInterval != null) {
            if (timeEditingEnabled()) {
                if (dateTimeInterval.hasOnlyDates()) {
                    // Example: with a 06:00 day boundary and time editing on, a whole-day interval
                    // moves six hours later. The end is rounded to a minute to match
                    // getToDateInternal, which turns a chooser time hh:mm into hh:mm:59.999 on
                    // read.
                    dateTimeInterval = decorateWithDefaultDayBoundary(dateTimeInterval);
                    dateTimeInterval = new DateTimeInterval(dateTimeInterval.getFromDate(),
                            dateTimeInterval.getToDate() == null ? null : DateUtils.roundToMinute(dateTimeInterval.getToDate()));
                }
            }
        }
        // setSuperDateTimeInterval reaches JDateField's own setter; calling setDateTimeInterval
        // here would come straight back into this method.
        fromDateField.setSuperDateTimeInterval(fromDateField.convertDateToDateInterval(dateTimeInterval == null ? null : dateTimeInterval.getFromDate()));
        toDateField.setDate(createToDate(dateTimeInterval));

        if (dateTimeInterval != null) {
            if (!dateTimeInterval.hasOnlyDates() && !timeEditingEnabled()) {
                handleTimeFields(true);
            } else if (timeEditingEnabled() && dateTimeInterval.hasOnlyDates()) {
                hideTimeFields();
            }
            // Times are copied only for non-null ends; a null end leaves its chooser as it was.
            if (dateTimeInterval.getFromDate() != null) {
                fromTimeField.setTime(DateUtils.dateToTimeOfDay(dateTimeInterval.getFromDate()));
            }
            if (dateTimeInterval.getToDate() != null) {
                toTimeField.setTime(DateUtils.dateToTimeOfDay(dateTimeInterval.getToDate()));
            }
        }
    }

    /**
     * isVisible reports the component's own flag, not whether it is on screen, so the mode is
     * known even before the panel is displayed.
     */
    private boolean timeEditingEnabled() {
        return fromTimeField.isVisible();
    }

    private Date createToDate(DateTimeInterval dateTimeInterval) {
        if (dateTimeInterval == null) return null;
        return dateTimeInterval.getToDate();
    }

    /**
     * Has side effects: it may save the interval under the storage key, and it throws
     * FieldValidationException when a visible time chooser is empty.
     */
    public DateTimeInterval getDateTimeInterval() {
        return getDateTimeInterval(true);
    }

    /**
     * @param returnEmptyIntervalWhenNull - if true, return interval will not be null, but without from and to dates
     */
    public DateTimeInterval getDateTimeInterval(boolean returnEmptyIntervalWhenNull) {
        // The value saved under the storage key is the raw field interval, taken before the
        // date-only widening below.
        DateTimeInterval dateTimeInterval = getDateTimeIntervalAsItIs(returnEmptyIntervalWhenNull);
        if (getStorageKey() != null) {
            storeDateInterval(dateTimeInterval);
        }
        // In date-only mode the start is truncated to midnight and the end moved to the end of its
        // day, then both are shifted by the day boundary. With a 06:00 boundary, the range runs
        // from the first day at 06:00 to six hours past the end of the last day. In time mode the
        // raw interval is returned.
        if (!timeEditingEnabled() && dateTimeInterval != null) {
            dateTimeInterval = decorateWithDefaultDayBoundary(new DateTimeInterval(DateUtils.truncToDate(dateTimeInterval.getFromDate()),
                    DateUtils.getEndOfTheDay(dateTimeInterval.getToDate())));
        }
        return dateTimeInterval;
    }

    /**
     * Builds the interval straight from the fields, with no day-boundary shift and no saving, for
     * callers such as setTimeFieldVisible that must avoid those effects. The helper takes the to
     * date before the from date.
     */
    @Nullable
    private DateTimeInterval getDateTimeIntervalAsItIs(boolean returnEmptyIntervalWhenNull) {
        Date fromDate = getFromDateInternal();
        Date toDate = getToDateInternal();
        return getDateTimeInterval(returnEmptyIntervalWhenNull, toDate, fromDate);
    }

    /**
     * When returnEmptyIntervalWhenNull is true, an interval is built even from two nulls.
     * Otherwise two null ends give null, while a single null end still gives an interval.
     */
    @Nullable
    private DateTimeInterval getDateTimeInterval(boolean returnEmptyIntervalWhenNull, Date toDate, Date fromDate) {
        DateTimeInterval dateTimeInterval;
        if (returnEmptyIntervalWhenNull) {
            dateTimeInterval = new DateTimeInterval(fromDate, toDate);
        } else {
            dateTimeInterval = fromDate == null && toDate == null ? null : new DateTimeInterval(fromDate, toDate);
        }
        return dateTimeInterval;
    }

    /**
     * Shifts both ends forward by the organization's day boundary, which is read anew on each
     * call. For example, a 05:00 boundary turns a start at midnight into 05:00 the same day. Null
     * intervals, open-ended ones, or any interval while useDefaultDayBoundary is false come back
     * unchanged.
     */
    private DateTimeInterval decorateWithDefaultDayBoundary(DateTimeInterval dateTimeInterval) {
        if (isDecoratable(dateTimeInterval)) {
            TimeOfDay dayBoundary = OrganizationUnitSettings.getInstance().getDayBoundary();
            return new DateTimeInterval(DateUtils.addMillis(dateTimeInterval.getFromDate(), dayBoundary), DateUtils.addMillis(dateTimeInterval.getToDate(), dayBoundary));
        } else {
            return dateTimeInterval;
        }
    }

    /**
     * With false, whole days run from midnight instead of from the organization's day boundary.
     */
    public void setUseDefaultDayBoundary(boolean useDefaultDayBoundary) {
        this.useDefaultDayBoundary = useDefaultDayBoundary;
    }

    private boolean isDecoratable(DateTimeInterval dateTimeInterval) {
        return useDefaultDayBoundary && dateTimeInterval != null && dateTimeInterval.getFromDate() != null && dateTimeInterval.getToDate() != null;
    }

    /**
     * Combines the field's date with the chooser time in time mode, or with midnight otherwise. An
     * empty date gives null before validation, so an unset end never raises the time warning.
     */
    private Date getFromDateInternal() {
        Date fromDate = fromDateField.getDate();
        if (fromDate == null) return null;
        validateTimeField(fromTimeField);
        TimeOfDay fromTime = timeEditingEnabled() ? fromTimeField.getTime() : TimeOfDay.MIDNIGHT;
        if (fromTime == null) return fromDate;
        return DateUtils.applyTime(fromDate, fromTime);
    }

    /**
     * Makes the end inclusive. In time mode 13:20 becomes 13:20:59.999. In date-only mode the time
     * is one millisecond before midnight, 23:59:59.999, because Joda's TimeOfDay wraps around the
     * day. validateTimeField runs first, so getTime is not null where it is used.
     */
    private Date getToDateInternal() {
        Date toDate = toDateField.getDate();
        if (toDate == null) return null;
        validateTimeField(toTimeField);
        TimeOfDay toTime = timeEditingEnabled() ? toTimeField.getTime().plusMinutes(1).minusMillis(1) : TimeOfDay.MIDNIGHT.minusMillis(1);
        return DateUtils.applyTime(toDate, toTime);
    }

    /**
     * getFromDate and getToDate each perform a full getDateTimeInterval read, with its validation
     * and possible save.
     */
    public Date getFromDate() {
        return getDateTimeInterval(true).getFromDate();
    }

    public Date getToDate() {
        return getDateTimeInterval(true).getToDate();
    }

    /**
     * Enforced only in time mode; the exception carries the chooser so the caller can point at the
     * empty field. Called for both the from and the to chooser.
     */
    private void validateTimeField(JTimeChooser fromTimeField) {
        if (timeEditingEnabled() && fromTimeField.getTime() == null) {
            throw new FieldValidationException(
                    I18n.i18n("JDateIntervalTimeHideableChooser.EnterTimeWarning",
                            "Please enter values in time field in 24h HH:mm format (13:20 for example)."),
                    fromTimeField);
        }
    }

    public String getStorageKey() {
        return storageKey;
    }

    /**
     * Sets the key and immediately restores the saved interval. A saved relative period takes
     * precedence over the absolute one and is recomputed from the current clock, so a saved TODAY
     * shows the current day on the next start. Without one, the saved absolute interval is
     * applied.
     */
    public void setStorageKey(String storageKey) {
        this.storageKey = storageKey;
        final Interval interval = getInternalUserProperties().getEnumProperty(getRelativeIntervalStorageKey(), Interval.class, null);
        if (interval == null) {
            final DateTimeInterval dateTimeIntervalProperty = getInternalUserProperties().getDateTimeIntervalProperty(getAbsoluteIntervalStorageKey());
            setDateTimeInterval(dateTimeIntervalProperty);
        } else {
            setDateTimeInterval(interval.getDateTimeInterval());
        }
    }

    private InternalUserProperties getInternalUserProperties() {
        return User.currentUser().getInternalProperties();
    }

    private String getAbsoluteIntervalStorageKey() {
        // Holds the concrete saved interval, while the relative key holds an Interval constant.
        return "JDateIntervalChooser." + storageKey + ".SelectedDateInterval.Absolute";
    }

    private String getRelativeIntervalStorageKey() {
        return "JDateIntervalChooser." + storageKey + ".SelectedDateInterval.Relative";
    }

    /**
     * Saves only in date-only mode, so intervals with times are never persisted. Both properties
     * are written: the matching Interval constant, or null when the range is no named period, and
     * the concrete interval.
     */
    private void storeDateInterval(DateTimeInterval dateTimeInterval) {
        if (!timeEditingEnabled()) {
            getInternalUserProperties().setProperty(getRelativeIntervalStorageKey(), Interval.fromDateTimeInterval(dateTimeInterval));
            getInternalUserProperties().setProperty(getAbsoluteIntervalStorageKey(), dateTimeInterval);
        }
    }

    public void setOrganizationUnit(Party organizationUnit) {/*NOP*/}
    public void setOrganizationUnitId(Long id) {/*NOP*/}

    /**
     * interval must not be null; its period is computed from the clock at call time.
     */
    public void setPredefinedDateInterval(Interval interval) {
        setDateTimeInterval(interval.getDateTimeInterval());
    }

    public void setYearEnabled(boolean yearEnabled) {
        fromDateField.setYearEnabled(yearEnabled);
        toDateField.setYearEnabled(yearEnabled);
    }

    /**
     * Reports the start field's own time flag, which the constructor turns off. This is separate
     * from timeEditingEnabled, which follows the choosers' visibility. The bound property methods
     * use this flag to choose between DateTimeInterval and DateInterval.
     */
    public boolean isTimeEnabled() {
        return fromDateField.isTimeEnabled();
    }

    /**
     * Are any of the date fields filled in <br/>
     * (even if the time is not filled in)<br/>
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

    /**
     * Resets only the date fields; the time choosers and the time mode keep their state.
     */
    public void reset() {
        fromDateField.reset();
        toDateField.reset();
    }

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
     * @param returnEmptyIntervalWhenNull - if true, return interval will not be null, but without from and to dates
     */
    public DateInterval getDateInterval(boolean returnEmptyIntervalWhenNull) {
        // getDateTimeInterval(false) only detects that both ends are empty. The result comes from
        // a second full read, with date-only widening and a possible save.
        if (getDateTimeInterval(false) == null && !returnEmptyIntervalWhenNull) {
            return null;
        }
        return getDateTimeInterval().toDateInterval();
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

    /**
     * Passes the flag to both date fields and all seven buttons.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        fromDateField.setEnabled(enabled);
        toDateField.setEnabled(enabled);
        setButtonsEnabled(enabled);
    }

    private void setButtonsEnabled(boolean enabled) {
        showTimeSelectorsButton.setEnabled(enabled);
        todayButton.setEnabled(enabled);
        yesterdayButton.setEnabled(enabled);
        currentMonthButton.setEnabled(enabled);
        lastMonthButton.setEnabled(enabled);
        currentYearButton.setEnabled(enabled);
        lastYearButton.setEnabled(enabled);
    }

    /**
     * value must match the mode reported by isTimeEnabled: a DateTimeInterval when it is on, a
     * DateInterval otherwise, or the cast throws ClassCastException. Null is accepted in both
     * modes.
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
     * Uses the null-returning reads, so an empty panel counts as unmodified when compared with a
     * null value.
     */
    public boolean isModified(Object value) {
        return ObjectUtils.isDifferent(isTimeEnabled() ? getDateTimeInterval(false) : getDateInterval(false), value);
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

    public void displayPredefinedIntervalsButtons(boolean display) {
        secondRow.setVisible(display);
    }

    /**
     * Goes through doClick so the button's own listener does the switch: it hides the button and
     * shows the time choosers.
     */
    public void performTimeButtonClick() {
        showTimeSelectorsButton.doClick();
    }

    /**
     * Relative periods that can be saved instead of fixed dates; each constant resolves to
     * concrete dates only when getDateTimeInterval is called. The year buttons have no constant of
     * their own.
     */
    public static enum Interval {
        YESTERDAY, TODAY, LAST_WEEK, CURRENT_WEEK, LAST_MONTH, CURRENT_MONTH,
        ;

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
         * Compares against each period freshly computed from the current clock, in declaration
         * order, and returns the first equal one. A null or unmatched range gives null.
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
        new JDateIntervalTimeHideableChooser();
    }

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
                    JButton button = (JButton) (e.getSource());
                    Action action = button.getActionMap().get("postTip");
                    if (action != null) {
                        action.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "postTip"));
                    }
                }
            });
        }
    }

    /**
     * JDateField for the start that drops the second calendar button and interval-style sizing.
     * Its setDateTimeInterval is redirected to the enclosing panel, so an interval set on this
     * field updates both ends and the time mode. setSuperDateTimeInterval is how the panel reaches
     * the real implementation without looping.
     */
    private class FromDateField extends JDateField {
        public FromDateField() {
            super(false, true);
        }

        @Override
        protected boolean shouldSecondCalendarButtonBeVisible() {
            return false;
        }

        @Override
        protected boolean shouldPreferredSizeActLikeIntervalSelectionIsEnabled() {
            return false;
        }

        @Override
        public void setDateTimeInterval(DateTimeInterval dateTimeInterval) {
            JDateIntervalTimeHideableChooser.this.setDateTimeInterval(dateTimeInterval);
        }

        public void setSuperDateTimeInterval(DateTimeInterval dateTimeInterval) {
            super.setDateTimeInterval(dateTimeInterval);
        }
    }
}
