/*
 * Combo-box style input for a single date or a date interval, optionally with time, that keeps one
 * DateTimeInterval as its value and keeps it in step with a text editor and a popup of calendars
 * and time pickers. Typed text is parsed on every document change and again on focus loss, and a
 * completion suggested by the formatter is inserted as the user types. Calendar clicks and time
 * picker actions build a new interval and pass it to setDateTimeInterval, the only place that
 * assigns the stored value. That method rewrites the text, pushes the selection into the pickers
 * and fires a dateTimeInterval property change. Three boolean flags stop these views from feeding
 * changes back into each other in a loop.
 */
package si.quasara.common.gui.date;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.joda.time.TimeOfDay;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.ArrowIcon;
import si.quasara.blagajna.common.gui.JOk;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateIntervalFormat;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.BorderAlignedPanel;
import si.quasara.common.gui.ClearFieldIconButton;
import si.quasara.common.gui.MgCustomComboBox;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.widget.FormLayout;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.tools.gui.ComponentTester;

/**
 * A widget for entering a date or a date interval, optionally with time.
 *
 */
public class JDateField extends MgCustomComboBox {

    private JCalendar fromCalendar;
    private JCalendar toCalendar;
    private JTimePicker fromTimePicker;
    private JTimePicker toTimePicker;

    /**
     * True when the popup shows a second calendar for the to date. It also decides whether a day
     * click closes the popup and which buttons are laid out.
     */
    private boolean secondCalendarVisible;
    private MgButton showSecondCalendarButton;
    private boolean timeFieldsVisible;
    private MgButton showTimeButton;

    private JPanel popupPanel;
    private JPanel calendarPanel;
    private JOk okButton;
    private JPanel buttonPanel;

    /**
     * Re-entrancy guards: updatingEditorValue and settingDateTimeInterval make the document
     * listener ignore text written by the code itself, and textChanging stops setDateTimeInterval
     * from overwriting text the user is still typing.
     */
    private boolean updatingEditorValue;
    private boolean settingDateTimeInterval;
    private boolean textChanging;

    private boolean intervalSelectionEnabled;
    private boolean yearEnabled = true;
    private boolean timeEnabled;
    private boolean secondsEnabled;
    private boolean millisEnabled;
    private boolean dayOfWeekEnabled;
    /**
     * Year that is forced onto both ends of every stored interval while yearEnabled is false, so
     * year-less dates compare and sort by day and month alone.
     */
    private int fixedYear = 4000;
    private boolean excessiveDateOffsetWarningEnabled;
    /**
     * Threshold in days for the focus-loss warning. With the default of 31, a difference of 32
     * days warns and 31 does not.
     */
    private int maximumDateOffsetDays = 31;

    /**
     * The stored value. It may be null, but the public getter without arguments replaces null with
     * an empty interval.
     */
    private DateTimeInterval dateTimeInterval;
    private JComponent additionalPopupComponent;
    /**
     * Foreground captured the first time error mode is entered, so leaving error mode can restore
     * it. It stays null until then.
     */
    private Color defaultForeground;
    private InformationPopupFocusListener informationPopupFocusListener;
    /**
     * Value recorded by setDefaultDate after conversion. isEntered compares the current value
     * against it.
     */
    private Date defaultDate;

    public JDateField() {
        this(false);
    }

    public JDateField(boolean timeEnabled) {
        this(timeEnabled, false);
    }

    /**
     * Each setter called here reaches into the calendars, time pickers and buttons built by
     * createPopupContent, so those must already exist. Seconds and milliseconds start switched off
     * even when time is enabled.
     */
    public JDateField(boolean timeEnabled, boolean intervalSelectionEnabled) {
        setEditable(true);
        configureEditor();
        setIntervalSelectionEnabled(intervalSelectionEnabled);
        setTimeEnabled(timeEnabled);
        setMillisEnabled(false);
        setSecondsEnabled(false);
        createClearButton();
    }

    private void createClearButton() {
        ClearFieldIconButton.decorateTextField(getTextField());
    }

    /**
     * Replaces the editor's document with the autocompleting one and wires text and focus handling
     * to the stored interval.
     */
    private void configureEditor() {
        final JTextField textField = getTextField();
        textField.setFont(textField.getFont().deriveFont(Font.PLAIN));
        textField.setDocument(new AutoCompletionDocument());
        textField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                // The tooltip mirrors the text on every change, so a value too long for the field
                // can still be read.
                textField.setToolTipText(textField.getText());
                // Text written by updateEditorValue or during setDateTimeInterval must not be
                // parsed back, or every programmatic update would re-enter setDateTimeInterval.
                if (settingDateTimeInterval || updatingEditorValue) {
                    return;
                }
                try {
                    // While the user types, textChanging keeps setDateTimeInterval from rewriting
                    // the text. A parse failure on half-typed input is ignored here and left for
                    // focus loss to report.
                    textChanging = true;
                    DateTimeInterval dateTimeInterval = parseEnteredDate();
                    processEnteredDateInterval(dateTimeInterval);
                } catch (Exception e1) {
                } finally {
                    textChanging = false;
                }
            }
        });
        textField.addFocusListener(new FocusAdapter() {
            // Value at the moment focus arrived, used to warn only when the user actually changed
            // the date.
            private DateTimeInterval intervalAtFocusGained;

            @Override
            public void focusGained(FocusEvent e) {
                setErrorMode(false);
                // Selecting the whole text lets the user type straight over the old value.
                selectAll();
                intervalAtFocusGained = getDateTimeInterval();
            }

            @Override
            public void focusLost(FocusEvent e) {
                try {
                    // Parses once more so invalid text is reported, then updateEditorValue
                    // rewrites the text in canonical form from the last successfully stored value.
                    // The offset warning appears only when the parsed value differs from the one
                    // held at focus gain.
                    DateTimeInterval interval = parseEnteredDate();
                    updateEditorValue();
                    if (ObjectUtils.isDifferent(interval, intervalAtFocusGained)) {
                        warnIfDateOffsetExcessive();
                    }
                } catch (Exception ex) {
                    // An unparsable entry stays in the field and is coloured as an error, with the
                    // parser's message as the tooltip.
                    setErrorMode(true);
                    setToolTipText(ex.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Hook for subclasses. It stores the typed interval and, if the popup is open, moves the
     * calendars to show it.
     */
    protected void processEnteredDateInterval(DateTimeInterval dateTimeInterval) {
        setDateTimeInterval(dateTimeInterval);
        if (isPopupVisible()) {
            updateDisplayedIntervalInPickers();
        }
    }

    /**
     * Asks for confirmation when either end of the value lies further from now than
     * maximumDateOffsetDays. The error colour is shown only while the dialog is open. Answering no
     * returns focus to the field so the date can be corrected.
     */
    private void warnIfDateOffsetExcessive() {
        if (!excessiveDateOffsetWarningEnabled) {
            return;
        }
        DateTimeInterval interval = getDateTimeInterval();
        if (interval == null) {
            return;
        }
        boolean fromDateOffsetExcessive = isDateOffsetExcessive(interval.getFromDate());
        boolean toDateOffsetExcessive = isDateOffsetExcessive(interval.getToDate());
        if (fromDateOffsetExcessive || toDateOffsetExcessive) {
            setErrorMode(true);
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
                    I18n.i18n("JDateField.ExcessiveDateOffset.Message",
                            "You have entered the date '{0}', which is pretty far from today. Are you sure the date is ok?",
                            new Object[]{interval.toLocalizedString()}),
                    I18n.i18n("JDateField.ExcessiveDateOffset.Title",
                            "Date is pretty far from today"),
                    MgOptionPane.OptionType.YES_NO_OPTION,
                    MgOptionPane.MessageType.WARNING_MESSAGE);
            setErrorMode(false);
            if (answer == MgOptionPaneAnswer.NO) {
                requestFocusInWindow();
            }
        }
    }

    /**
     * A null end, such as the open side of an interval, never counts as excessive. The difference
     * is the one DateUtils.getDaysDiff reports between the date and the current moment.
     */
    private boolean isDateOffsetExcessive(Date date) {
        return date != null && DateUtils.getDaysDiff(date, new Date()) > getMaximumDateOffsetDays();
    }

    private DateTimeInterval parseEnteredDate() {
        String text = getTextField().getText();
        return parse(text);
    }

    /**
     * The formatter is chosen from the current feature flags, so the same text can parse
     * differently, or fail to parse, depending on whether intervals, time, seconds and
     * milliseconds are enabled.
     */
    private DateTimeInterval parse(String text) {
        DateIntervalFormat dateIntervalFormat = DateIntervalFormat.getInstance(
                intervalSelectionEnabled, timeEnabled, secondsEnabled, millisEnabled);
        return dateIntervalFormat.parse(text);
    }

    /**
     * Entering error mode colours only the text field. Leaving it restores the captured colour, if
     * one was captured, and always clears the tooltip.
     */
    private void setErrorMode(boolean errorMode) {
        if (errorMode) {
            if (defaultForeground == null) {
                defaultForeground = getForeground();
            }
            getTextField().setForeground(AdvantikConstants.ERROR_COLOR);
        } else {
            if (defaultForeground != null) {
                getTextField().setForeground(defaultForeground);
            }
            setToolTipText(null);
        }
    }

    /**
     * Places the caret at the end and then drags it back to the start, so the whole text is
     * selected and the caret sits at position 0.
     */
    public void selectAll() {
        JTextField textField = getTextField();
        Document doc = textField.getDocument();
        if (doc != null) {
            textField.setCaretPosition(doc.getLength());
            textField.moveCaretPosition(0);
        }
    }

    private JTextField getTextField() {
        return (JTextField) getEditor().getEditorComponent();
    }

    public boolean isIntervalSelectionEnabled() {
        return intervalSelectionEnabled;
    }

    /**
     * Interval selection is passed only to the from calendar. Hiding the second calendar
     * reconfigures the popup itself, so the else branch reconfigures it only when no such hide
     * happened.
     */
    public void setIntervalSelectionEnabled(boolean intervalSelectionEnabled) {
        this.intervalSelectionEnabled = intervalSelectionEnabled;
        fromCalendar.setIntervalSelectionEnabled(intervalSelectionEnabled);
        if (secondCalendarVisible) {
            setSecondCalendarVisible(false);
        } else {
            configurePopupPanel();
        }
        showSecondCalendarButton.setVisible(intervalSelectionEnabled);
        updatePreferredSize();

        if (intervalSelectionEnabled) {
            if (DateFieldInformationPopup.shouldBeEnabled()) {
                if (informationPopupFocusListener == null) {
                    informationPopupFocusListener = new InformationPopupFocusListener();
                }
                // Removing before adding keeps the listener from being registered twice when this
                // setter is called again with true.
                getTextField().removeFocusListener(informationPopupFocusListener);
                getTextField().addFocusListener(informationPopupFocusListener);
            }
        } else if (informationPopupFocusListener != null) {
            getTextField().removeFocusListener(informationPopupFocusListener);
        }
    }

    public boolean isYearEnabled() {
        return yearEnabled;
    }

    /**
     * Takes effect on values stored from now on: setDateTimeInterval applies fixedYear only while
     * this flag is false.
     */
    public void setYearEnabled(boolean yearEnabled) {
        this.yearEnabled = yearEnabled;
        fromCalendar.setYearEnabled(yearEnabled);
        toCalendar.setYearEnabled(yearEnabled);
        configurePopupPanel();
        updatePreferredSize();
    }

    public boolean isTimeEnabled() {
        return timeEnabled;
    }

    public void setTimeEnabled(boolean timeEnabled) {
        this.timeEnabled = timeEnabled;
        showTimeButton.setVisible(timeEnabled);
        configurePopupPanel();
        updatePreferredSize();
    }

    public boolean isSecondsEnabled() {
        return secondsEnabled;
    }

    /**
     * Shows or hides the seconds field in both time pickers and changes the format used for
     * parsing and the preferred width.
     */
    public void setSecondsEnabled(boolean secondsEnabled) {
        this.secondsEnabled = secondsEnabled;
        fromTimePicker.setSecondsFieldVisible(secondsEnabled);
        toTimePicker.setSecondsFieldVisible(secondsEnabled);
        updatePreferredSize();
    }

    public boolean isMillisEnabled() {
        return millisEnabled;
    }

    public void setMillisEnabled(boolean millisEnabled) {
        this.millisEnabled = millisEnabled;
        fromTimePicker.setMillisecondsFieldVisible(millisEnabled);
        toTimePicker.setMillisecondsFieldVisible(millisEnabled);
        updatePreferredSize();
    }

    public boolean isDayOfWeekEnabled() {
        return dayOfWeekEnabled;
    }

    /**
     * Only stores the flag. It is read the next time the text is formatted or updatePreferredSize
     * runs.
     */
    public void setDayOfWeekEnabled(boolean dayOfWeekEnabled) {
        this.dayOfWeekEnabled = dayOfWeekEnabled;
    }

    /**
     * The single write path for the value. A call made while one is already running is dropped,
     * which stops the echo from calendar property changes set below. The property change is fired
     * only after the guard is cleared, so listeners may call back into this method.
     */
    public void setDateTimeInterval(DateTimeInterval dateTimeInterval) {
        if (settingDateTimeInterval) {
            return;
        }
        settingDateTimeInterval = true;
        DateTimeInterval oldDateTimeInterval = this.dateTimeInterval;
        try {
            // With years disabled, both ends are moved into fixedYear before storing.
            this.dateTimeInterval = isYearEnabled() ? dateTimeInterval : withFixedYear(dateTimeInterval);
            // While the user is typing, the text is left as typed; otherwise it would be
            // reformatted under the caret.
            if (!textChanging) {
                updateEditorValue();
            }
            updateSelectedDateIntervalInPickers();
        } finally {
            settingDateTimeInterval = false;
        }
        firePropertyChange("dateTimeInterval", oldDateTimeInterval, this.dateTimeInterval);
        setErrorMode(false);
    }

    /**
     * Rebuilds the interval with each non-null end moved into fixedYear, for example a from date
     * in any year becomes the same day and month in year 4000. Open ends stay null.
     */
    private DateTimeInterval withFixedYear(DateTimeInterval dateTimeInterval) {
        if (dateTimeInterval == null) {
            return null;
        }
        return new DateTimeInterval(
                dateTimeInterval.getFromDate() == null ? null : DateUtils.setYear(dateTimeInterval.getFromDate(), fixedYear),
                dateTimeInterval.getToDate() == null ? null : DateUtils.setYear(dateTimeInterval.getToDate(), fixedYear));
    }

    /**
     * Writes the formatted value into the editor with the document listener muted. The caret is
     * then put at 0 so the start of a long value is visible.
     */
    private void updateEditorValue() {
        updatingEditorValue = true;
        try {
            String newText = getNewEditorText();
            getEditor().setItem(newText);
            getTextField().setCaretPosition(0);
        } finally {
            updatingEditorValue = false;
        }
    }

    private String getNewEditorText() {
        DateTimeInterval interval = getDateTimeInterval();
        return interval == null ? null : interval.toLocalizedString(isYearEnabled(), false, dayOfWeekEnabled);
    }

    public DateTimeInterval getDateTimeInterval() {
        return getDateTimeInterval(true);
    }

    /**
     * With true, a missing value comes back as a fresh empty interval. With false, both a missing
     * and an empty interval come back as null.
     */
    public DateTimeInterval getDateTimeInterval(boolean returnEmptyIntervalWhenNull) {
        if (returnEmptyIntervalWhenNull) {
            return dateTimeInterval == null ? new DateTimeInterval() : dateTimeInterval;
        } else {
            return dateTimeInterval == null || dateTimeInterval.isEmpty() ? null : dateTimeInterval;
        }
    }

    public DateInterval getDateInterval() {
        return getDateTimeInterval() == null ? null : getDateTimeInterval().toDateInterval();
    }

    public void setDateInterval(DateInterval dateInterval) {
        setDateTimeInterval(dateInterval == null ? null : new DateTimeInterval(dateInterval));
    }

    public Date getDate() {
        return getDateTimeInterval() == null ? null : getDateTimeInterval().getFromDate();
    }

    /**
     * Records the value as actually stored, which can differ from the argument, for example by
     * carrying fixedYear when years are disabled.
     */
    public void setDefaultDate(Date date) {
        setDate(date);
        defaultDate = getDate();
    }

    public Date getDefaultDate() {
        return defaultDate;
    }

    public void setDate(Date date) {
        setDateTimeInterval(convertDateToDateInterval(date));
    }

    /**
     * Picks the interval's granularity from the enabled time parts. For example, with time enabled
     * and seconds and milliseconds off, a date that has a time of day becomes a one-minute
     * interval. A date without a time part becomes a whole day even when time is enabled.
     */
    protected DateTimeInterval convertDateToDateInterval(Date date) {
        if (date == null) {
            return null;
        }
        if (isTimeEnabled() && DateUtils.containsTime(date)) {
            if (isMillisEnabled()) {
                return DateTimeInterval.moment(date);
            }
            if (isSecondsEnabled()) {
                return DateTimeInterval.second(date);
            }
            return DateTimeInterval.minute(date);
        } else {
            return DateTimeInterval.wholeDay(date);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        if (shouldPreferredSizeActLikeIntervalSelectionIsEnabled()) {
            return new Dimension(Math.max(super.getPreferredSize().width,
                    fromCalendar.getPreferredSize().width + 2), super.getPreferredSize().height);
        }
        return super.getPreferredSize();
    }

    protected boolean shouldPreferredSizeActLikeIntervalSelectionIsEnabled() {
        return isIntervalSelectionEnabled();
    }

    /**
     * The prototype display value is sample text whose rendered width sets the preferred width.
     * Each branch picks a sample as long as the text produced for the enabled parts, padded with
     * trailing spaces for the editor's extra room.
     */
    public void updatePreferredSize() {
        if (shouldPreferredSizeActLikeIntervalSelectionIsEnabled()) {
            if (isTimeEnabled()) {
                if (isMillisEnabled()) {
                    setPrototypeDisplayValue("31.12.2010 00:00:00.000 - 31.12.2010 00:00:00.000");
                } else if (isSecondsEnabled()) {
                    setPrototypeDisplayValue("31.12.2010 00:00:00 - 31.12.2010 00:00:00");
                } else {
                    if (dayOfWeekEnabled) {
                        setPrototypeDisplayValue("31.12.2010 (danes) - 31.12.2010 (danes)  ");
                    } else {
                        setPrototypeDisplayValue("31.12.2010 - 31.12.2010  ");
                    }
                }
            } else {
                setPrototypeDisplayValue("31.12.2010 (danes) - 31.12.2010 (danes)  ");
            }
        } else {
            if (isTimeEnabled()) {
                if (isMillisEnabled()) {
                    setPrototypeDisplayValue("31.12.2010 00:00:00.000");
                } else if (isSecondsEnabled()) {
                    setPrototypeDisplayValue("31.12.2010 00:00:00 ");
                } else {
                    if (dayOfWeekEnabled) {
                        setPrototypeDisplayValue("31.12.2010 (danes)  ");
                    } else {
                        setPrototypeDisplayValue("31.12.2010 00:00");
                    }
                }
            } else {
                if (dayOfWeekEnabled) {
                    setPrototypeDisplayValue("31.12.2010 (danes)  ");
                } else {
                    setPrototypeDisplayValue("31.12.2010 ");
                }
            }
        }
    }

    /**
     * The arrow points west while the second calendar is shown and east while it is hidden, and
     * the label moves to the matching side. Showing two calendars turns year mode off in both,
     * since year mode is used only for the one-calendar month-range layout.
     */
    private void setSecondCalendarVisible(boolean visible) {
        secondCalendarVisible = visible;
        showSecondCalendarButton.setIcon(new ArrowIcon(showSecondCalendarButton,
                secondCalendarVisible ? SwingConstants.WEST : SwingConstants.EAST));
        showSecondCalendarButton.setHorizontalTextPosition(secondCalendarVisible ? SwingConstants.RIGHT : SwingConstants.LEFT);
        if (visible) {
            fromCalendar.setYearMode(false);
            toCalendar.setYearMode(false);
        }
        configurePopupPanel();
    }

    public void setTimeFieldsVisible(boolean timeFieldsVisible) {
        this.timeFieldsVisible = timeFieldsVisible;
        showTimeButton.setIcon(new ArrowIcon(showTimeButton, timeFieldsVisible));
        configurePopupPanel();
    }

    @Override
    protected JPopupMenu createPopup() {
        // The popup is sized to its single content panel plus 2 pixels, one for each side of the
        // line border.
        JPopupMenu popupMenu = new JPopupMenu() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(
                        getComponent(0).getPreferredSize().width + 2,
                        getComponent(0).getPreferredSize().height + 2);
            }
        };
        popupMenu.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        popupMenu.setLayout(new BorderLayout());
        popupMenu.add(createPopupContent());
        // A non-focusable popup leaves keyboard focus in the text field while calendars are
        // clicked.
        popupMenu.setFocusable(false);
        return popupMenu;
    }

    /**
     * Order matters: the panels must exist before the calendars and buttons are created, and
     * configurePopupPanel runs last because it lays out all of them and reads the time pickers.
     */
    private JPanel createPopupContent() {
        popupPanel = new JPanel(new BorderLayout(0, 0));
        JPanel innerPopupPanel = new JPanel(new BorderLayout(0, 0));
        popupPanel.add(innerPopupPanel, BorderLayout.CENTER);
        calendarPanel = new JPanel();
        innerPopupPanel.add(calendarPanel, BorderLayout.NORTH);
        buttonPanel = new JPanel(new BorderLayout());
        innerPopupPanel.add(buttonPanel, BorderLayout.SOUTH);
        createCalendarsAndTimePickers();
        createTimeCalendarAndOkButtons();
        configurePopupPanel();
        return popupPanel;
    }

    private void createTimeCalendarAndOkButtons() {
        showTimeButton = new MgButton(I18n.widgetI18n("JDateField.TimeButton", "Time"));
        showTimeButton.setIcon(new ArrowIcon(showTimeButton, timeFieldsVisible));
        showTimeButton.setFocusable(false);
        showTimeButton.setMargin(new Insets(3, 3, 3, 3));
        showTimeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setTimeFieldsVisible(!timeFieldsVisible);
            }
        });

        // The caption is computed from secondCalendarVisible on every getText call, so it changes
        // without calling setText.
        showSecondCalendarButton = new MgButton() {
            @Override
            public String getText() {
                return secondCalendarVisible ? "1 koledarček" : "2 koledarčka";
            }

        };
        showSecondCalendarButton.setIcon(new ArrowIcon(showSecondCalendarButton, SwingConstants.EAST));
        showSecondCalendarButton.setHorizontalTextPosition(SwingConstants.LEFT);
        showSecondCalendarButton.setFocusable(false);
        showSecondCalendarButton.setMargin(new Insets(3, 3, 3, 3));
        showSecondCalendarButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setSecondCalendarVisible(!secondCalendarVisible);
            }
        });

        okButton = new JOk();
        okButton.setFocusable(false);
        okButton.setMargin(new Insets(3, 3, 3, 3));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                hidePopup();
            }
        });
    }

    private void createCalendarsAndTimePickers() {
        fromCalendar = new JCalendar();
        fromCalendar.setFocusable(false);
        // A day click closes the popup only in the simplest layout. With two calendars or with
        // time fields, the popup stays open until OK is pressed.
        fromCalendar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!secondCalendarVisible && !timeFieldsVisible) {
                    hidePopup();
                }
            }
        });
        fromCalendar.addPropertyChangeListener("selectedDateTimeInterval", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Ignores the change that setDateTimeInterval itself causes by pushing the
                // selection into the calendars.
                if (settingDateTimeInterval) {
                    return;
                }
                DateTimeInterval interval = (DateTimeInterval) evt.getNewValue();
                // Timestamp combining the picked day with the from time picker's time, used
                // whenever time fields are shown.
                Date fromTimestamp = DateUtils.createDate(interval.getFromDate(), fromTimePicker.getTime());
                // With two calendars open, a single-day click in the first one moves only the
                // start. setFromDate keeps the existing end unless it would come before the new
                // start.
                if (secondCalendarVisible && interval.isDayInterval()) {
                    setFromDate(timeFieldsVisible ? fromTimestamp : interval.getFromDate());
                } else {
                    if (timeFieldsVisible) {
                        Date toDate;
                        if (isIntervalSelectionEnabled()) {
                            // An end time earlier than the start time is read as crossing
                            // midnight. For example, from 22:00 with end 02:00 puts the end on the
                            // day after the picked to date.
                            if (toTimePicker.getEndTime().isBefore(fromTimePicker.getTime())) {
                                toDate = DateUtils.createDate(DateUtils.addDays(interval.getToDate(), 1),
                                        toTimePicker.getEndTime());
                            } else {
                                toDate = DateUtils.createDate(interval.getToDate(), toTimePicker.getEndTime());
                            }
                        } else {
                            // In single-date mode the value spans the picked day from the from
                            // picker's time to that same picker's end time.
                            toDate = DateUtils.createDate(interval.getFromDate(), fromTimePicker.getEndTime());
                        }
                        interval = new DateTimeInterval(fromTimestamp, toDate);
                    }
                    setDateTimeInterval(interval);
                }
            }
        });

        toCalendar = new JCalendar();
        toCalendar.setFocusable(false);
        toCalendar.addPropertyChangeListener("selectedDateTimeInterval", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (settingDateTimeInterval) {
                    return;
                }
                DateTimeInterval interval = (DateTimeInterval) evt.getNewValue();
                // A click in the second calendar replaces only the end, taking the to picker's end
                // time when time fields are shown.
                setToDate(timeFieldsVisible
                        ? DateUtils.createDate(interval.getToDate(), toTimePicker.getEndTime())
                        : interval.getToDate());
            }
        });

        fromCalendar.setOtherCalendar(toCalendar);

        fromTimePicker = new JTimePicker();
        fromTimePicker.setFocusable(false);
        fromTimePicker.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // In interval mode only the start moves. In single-date mode the whole interval is
                // rebuilt on the current from day, from the picker's time to its end time.
                if (isIntervalSelectionEnabled()) {
                    setFromDate(DateUtils.createDate(getFromDate(), fromTimePicker.getTime()));
                } else {
                    setDateTimeInterval(new DateTimeInterval(
                            DateUtils.createDate(getFromDate(), fromTimePicker.getTime()),
                            DateUtils.createDate(getFromDate(), fromTimePicker.getEndTime())));
                }
            }
        });
        toTimePicker = new JTimePicker();
        toTimePicker.setToTimePicker(true);
        toTimePicker.setFocusable(false);
        toTimePicker.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setToDate(DateUtils.createDate(getToDate(), toTimePicker.getEndTime()));
            }
        });
    }

    /**
     * Keeps the interval ordered. If the current end lies before the new start, the end is dropped
     * and the interval becomes open-ended. setToDate below does the same for a start that lies
     * after the new end.
     */
    private void setFromDate(Date fromDate) {
        Date toDate = getToDate() != null && getToDate().before(fromDate) ? null : getToDate();
        setDateTimeInterval(new DateTimeInterval(fromDate, toDate));
    }

    private void setToDate(Date toDate) {
        Date fromDate = getFromDate() != null && getFromDate().after(toDate) ? null : getFromDate();
        setDateTimeInterval(new DateTimeInterval(fromDate, toDate));
    }

    public Date getFromDate() {
        return getDateTimeInterval() == null ? null : getDateTimeInterval().getFromDate();
    }

    public Date getToDate() {
        return getDateTimeInterval() == null ? null : getDateTimeInterval().getToDate();
    }

    @Override
    public void setPopupVisible(boolean b) {
        if (b) {
            updateDisplayedIntervalInPickers();
        }
        super.setPopupVisible(b);
    }

    private void updateDisplayedIntervalInPickers() {
        // Time fields are shown exactly when the value carries a time of day.
        setTimeFieldsVisible(getDateTimeInterval() != null && getDateTimeInterval().includesTime());

        if (getFromDate() == null && getToDate() == null) {
            setSecondCalendarVisible(false);
        } else if (getFromDate() != null && getToDate() != null) {
            Date fromMonth = DateUtils.truncToMonth(getFromDate());
            Date toMonth = DateUtils.truncToMonth(getToDate());
            // Both ends in one month fit in one calendar. Ends that are exactly the first moment
            // of one month and DateUtils.getEndOfMonth of a later month form a whole-month range,
            // shown as one calendar in year mode. Any other two-month span, or an interval open at
            // one end, gets two calendars.
            if (fromMonth.equals(toMonth)) {
                setSecondCalendarVisible(false);
            } else if (DateUtils.truncToMonth(getFromDate()).equals(getFromDate())
                    && DateUtils.getEndOfMonth(getToDate()).equals(getToDate())) {
                setSecondCalendarVisible(false);
                // Year mode is set after hiding the second calendar, because showing it would turn
                // year mode off again.
                fromCalendar.setYearMode(true);
            } else {
                setSecondCalendarVisible(true);
            }
        } else {
            setSecondCalendarVisible(true);
        }

        fromCalendar.setDisplayedMonth(getFromDate());
        toCalendar.setDisplayedMonth(getToDate());
    }

    /**
     * Copies the stored value into both calendars and both time pickers. A missing end clears the
     * matching picker.
     */
    private void updateSelectedDateIntervalInPickers() {
        DateTimeInterval interval = getDateTimeInterval();
        fromCalendar.setSelectedDateTimeInterval(interval);
        toCalendar.setSelectedDateTimeInterval(interval);
        fromTimePicker.setTime(interval == null || interval.getFromDate() == null
                ? null : new TimeOfDay(interval.getFromDate().getTime()));
        toTimePicker.setEndTime(interval == null || interval.getToDate() == null
                ? null : new TimeOfDay(interval.getToDate().getTime()));
    }

    /**
     * Rebuilds the calendar and button layout and refreshes the selection. A pack is needed only
     * while the popup is on screen.
     */
    private void configurePopupPanel() {
        configureCalendarPanel();
        updateSelectedDateIntervalInPickers();
        if (isPopupVisible()) {
            getPopup().pack();
        }
    }

    /**
     * Two calendars sit side by side, each with its own time picker under it. One calendar gets a
     * pair of time pickers labelled for the two ends when the interval button applies, or only the
     * from picker otherwise.
     */
    private void configureCalendarPanel() {
        calendarPanel.removeAll();
        if (secondCalendarVisible) {
            JPanel fromPanel = new JPanel(new BorderLayout(0, 5));
            fromPanel.add(fromCalendar, BorderLayout.CENTER);
            if (timeFieldsVisible) {
                fromPanel.add(createTimePanel(null, fromTimePicker), BorderLayout.SOUTH);
            }
            JPanel toPanel = new JPanel(new BorderLayout(0, 5));
            toPanel.add(toCalendar, BorderLayout.CENTER);
            if (timeFieldsVisible) {
                toPanel.add(createTimePanel(null, toTimePicker), BorderLayout.SOUTH);
            }

            calendarPanel.setLayout(new GridLayout(1, 2, 10, 0));
            calendarPanel.add(fromPanel);
            calendarPanel.add(toPanel);
        } else {
            calendarPanel.setLayout(new BorderLayout(0, 5));
            calendarPanel.add(fromCalendar, BorderLayout.CENTER);
            if (timeFieldsVisible) {
                JPanel timePanel;
                if (shouldSecondCalendarButtonBeVisible()) {
                    timePanel = new JPanel(new GridLayout(2, 1, 0, 0));
                    timePanel.add(createTimePanel("od:", fromTimePicker));
                    timePanel.add(createTimePanel("do:", toTimePicker));
                } else {
                    timePanel = createTimePanel(null, fromTimePicker);
                }
                calendarPanel.add(timePanel, BorderLayout.SOUTH);
            }
        }
        configureButtonsPanel();
    }

    /**
     * Buttons follow the current mode. OK appears only when the popup cannot close itself, that
     * is, when two calendars or time fields are shown; in the one-calendar layout without time
     * fields a day click closes the popup instead.
     */
    private void configureButtonsPanel() {
        buttonPanel.removeAll();

        if (shouldSecondCalendarButtonBeVisible()) {
            if (isTimeEnabled()) {
                if (secondCalendarVisible) {
                    JPanel leftButtonPanel = new JPanel(new GridLayout(1, 2));
                    leftButtonPanel.add(showTimeButton);
                    leftButtonPanel.add(showSecondCalendarButton);
                    buttonPanel.setLayout(new GridLayout(1, 2, 10, 0));
                    buttonPanel.add(leftButtonPanel);
                    buttonPanel.add(okButton);
                } else if (timeFieldsVisible) {
                    buttonPanel.setLayout(new BorderLayout());
                    buttonPanel.add(showTimeButton, BorderLayout.WEST);
                    buttonPanel.add(showSecondCalendarButton, BorderLayout.CENTER);
                    buttonPanel.add(okButton, BorderLayout.EAST);
                } else {
                    buttonPanel.setLayout(new GridLayout(1, 2));
                    buttonPanel.add(showTimeButton);
                    buttonPanel.add(showSecondCalendarButton);
                }
            } else if (secondCalendarVisible) {
                buttonPanel.setLayout(new GridLayout(1, 2, 10, 0));
                buttonPanel.add(showSecondCalendarButton);
                buttonPanel.add(okButton);
            } else {
                buttonPanel.setLayout(new BorderLayout());
                buttonPanel.add(showSecondCalendarButton);
            }
        } else if (isTimeEnabled()) {
            if (timeFieldsVisible) {
                buttonPanel.setLayout(new GridLayout(1, 2));
                buttonPanel.add(showTimeButton);
                buttonPanel.add(okButton);
            } else {
                buttonPanel.setLayout(new BorderLayout());
                buttonPanel.add(showTimeButton);
            }
        }
    }

    /**
     * Hook that subclasses can override to keep the interval controls apart from
     * intervalSelectionEnabled.
     */
    protected boolean shouldSecondCalendarButtonBeVisible() {
        return isIntervalSelectionEnabled();
    }

    /**
     * Lays out an optional label and the picker in a row, with a 5-pixel gap beneath.
     */
    private JPanel createTimePanel(String labelText, JTimePicker timePicker) {
        JPanel timePanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 3, 0));
        if (labelText != null) {
            MgLabel timeLabel = new MgLabel(labelText);
            timeLabel.setLabelFor(timePicker);
            timePanel.add(timeLabel);
        }
        timePanel.add(timePicker);
        timePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        return timePanel;
    }

    @Override
    protected JComponent getInnerPopupComponent() {
        return popupPanel;
    }

    @Override
    protected JComponent getPopupContent() {
        return popupPanel;
    }

    @Override
    public void setBoundPropertyValue(Object value) {
        if (isIntervalSelectionEnabled()) {
            if (isTimeEnabled()) {
                setDateTimeInterval((DateTimeInterval) value);
            } else {
                setDateInterval((DateInterval) value);
            }
        } else {
            setDate((Date) value);
        }
    }

    @Override
    public Object getBoundPropertyValue() {
        if (isIntervalSelectionEnabled()) {
            if (isTimeEnabled()) {
                return getDateTimeInterval();
            } else {
                return getDateInterval();
            }
        } else {
            return getDate();
        }
    }

    @Override
    public boolean isModified(Object value) {
        // A Date value is copied into a plain Date so that a Date subtype compares by its
        // millisecond value alone. Other values are compared as they are.
        Object realValue = value instanceof Date ? new Date(((Date) value).getTime()) : value;
        return ObjectUtils.isDifferent(realValue, getBoundPropertyValue());
    }

    /**
     * In single-date mode this compares the current Date with the one recorded by setDefaultDate.
     */
    public boolean isEntered() {
        return isModified(defaultDate);
    }

    /**
     * Swaps in a component under the popup's calendars and buttons, removing any previous one
     * first. The popup content must already have been built.
     */
    public void setAdditionalPopupComponent(JComponent component) {
        if (additionalPopupComponent != null) {
            popupPanel.remove(additionalPopupComponent);
        }
        additionalPopupComponent = component;
        popupPanel.add(additionalPopupComponent, BorderLayout.SOUTH);
        popupPanel.revalidate();
    }

    public boolean isExcessiveDateOffsetWarningEnabled() {
        return excessiveDateOffsetWarningEnabled;
    }

    public void setExcessiveDateOffsetWarningEnabled(boolean excessiveDateOffsetWarningEnabled) {
        this.excessiveDateOffsetWarningEnabled = excessiveDateOffsetWarningEnabled;
    }

    public int getMaximumDateOffsetDays() {
        return maximumDateOffsetDays;
    }

    public void setMaximumDateOffsetDays(int maximumDateOffsetDays) {
        this.maximumDateOffsetDays = maximumDateOffsetDays;
    }

    /**
     * Demonstration window that shows each combination of time, year and interval settings, each
     * field with a label that echoes its value.
     */
    public static void main(String[] args) {
        System.setProperty("swing.aatext", "true");
        System.setProperty("swing.boldMetal", "false");
        JPanel main = new JPanel();
        main.setLayout(new FormLayout(3, 5, 5));
        main.add(new JLabel("Datum:"));
        main.add(addDebugPanelToField(new JDateField(false, false)));
        main.add(new JLabel("Datum brez leta:"));
        JDateField dateField = new JDateField(false, false);
        dateField.setYearEnabled(false);
        main.add(addDebugPanelToField(dateField));
        main.add(new JLabel("Datum in ura:"));
        main.add(addDebugPanelToField(new JDateField(true, false)));
        {
            main.add(new JLabel("Datum in ura:"));
            JDateField field = new JDateField(true, false);
            field.setSecondsEnabled(false);
            field.setMillisEnabled(false);
            main.add(addDebugPanelToField(field));
            main.add(new JLabel("Datum in ura:"));
            JDateField field1 = new JDateField(true, false);
            field1.setMillisEnabled(true);
            main.add(addDebugPanelToField(field1));
        }
        main.add(new JLabel("Obdobje:"));
        main.add(addDebugPanelToField(new JDateField(false, true)));
        main.add(new JLabel("Obdobje z uro:"));
        main.add(addDebugPanelToField(new JDateField(true, true)));
        main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        new ComponentTester(new BorderAlignedPanel(main, BorderLayout.NORTH));
    }

    /**
     * The label shows both ends with millisecond precision on every value change, writing "..."
     * for an open end.
     */
    private static JPanel addDebugPanelToField(final JDateField dateField) {
        final JLabel label = new JLabel();
        dateField.addPropertyChangeListener("dateTimeInterval", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                DateTimeInterval interval = dateField.getDateTimeInterval();
                SimpleDateFormat format = new SimpleDateFormat("d.M.yyyy HH:mm:ss.SSS");
                label.setText((interval.getFromDate() == null ? "..." : format.format(interval.getFromDate()))
                        + " - " + (interval.getToDate() == null ? "..." : format.format(interval.getToDate())));
            }
        });
        JPanel panel = new JPanel(new FlowLayout());
        panel.add(dateField);
        panel.add(label);
        return panel;
    }

    /**
     * Shows the information popup while the text field has focus and hides it when focus leaves.
     * It is registered only for interval fields.
     */
    private class InformationPopupFocusListener implements FocusListener {
        private DateFieldInformationPopup dateFieldInformationPopup;

        @Override
        public void focusGained(FocusEvent e) {
            dateFieldInformationPopup = DateFieldInformationPopup.show(JDateField.this, true);
        }

        @Override
        public void focusLost(FocusEvent e) {
            dateFieldInformationPopup.setVisible(false);
        }
    }

    private class AutoCompletionDocument extends PlainDocument {
        @Override
        public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
            String newText = getTextField().getText() + str;
            String autoCompletedText = getAutoCompletedText(newText);
            if (offset == getLength() && autoCompletedText.startsWith(newText)) {
                int typedLength = newText.length();
                super.insertString(offset, str + autoCompletedText.substring(typedLength), attr);
                getTextField().getCaret().setDot(autoCompletedText.length());
                getTextField().getCaret().moveDot(typedLength);
            } else {
                super.insertString(offset, str, attr);
            }
        }

        /**
         * Any parse failure yields an empty string, which does not start with the typed text
         * unless nothing has been typed yet, so failing input is inserted unchanged.
         */
        private String getAutoCompletedText(String newText) {
            try {
                DateTimeInterval interval = parse(newText);
                return interval.toLocalizedString(isYearEnabled(), !isIntervalSelectionEnabled(), dayOfWeekEnabled);
            } catch (Exception e) {
                return "";
            }
        }
    }
}
