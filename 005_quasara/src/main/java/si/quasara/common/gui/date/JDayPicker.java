/*
 * Shows one month as a 7×7 grid: a row of weekday names, then 42 toggle buttons, one per day. The
 * user can select a single day or, with interval selection on, a dragged span of days. The
 * committed selection lives in selectedDateTimeInterval. setSelectedDateTimeInterval stores it,
 * updates the buttons through highlightButtons and fires a property change. The mouse handlers
 * only preview a span through highlightButtons until release commits it and fires an action event.
 * Showing another month rebuilds the whole grid and applies the stored selection again. A linked
 * otherDayPicker receives every highlight made here and can take the end of a drag that started
 * here.
 */
package si.quasara.common.gui.date;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MgLineBorder;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.tools.gui.ComponentTester;

public class JDayPicker extends JPanel {
    /**
     * Shared by the weekday labels, the day buttons and JMonthPicker's month buttons.
     */
    public static final MgLineBorder DAY_BUTTON_BORDER = new MgLineBorder(Color.LIGHT_GRAY, true, true, false, false);
    /**
     * The look-and-feel table header background, copied into a plain Color once when the class
     * loads; createDayButton paints non-working days with it while yearEnabled is true.
     */
    private static final Color OFF_DAY_BACKGROUND_COLOR = new Color(UIManager.getColor("TableHeader.background").getRGB());

    /**
     * Any date within the shown month; only its month and year decide whether the grid is rebuilt.
     */
    private Date displayedMonthDate;
    /**
     * The committed selection; null means nothing is selected. Mouse previews never write it, only
     * setSelectedDateTimeInterval does.
     */
    private DateTimeInterval selectedDateTimeInterval;
    /**
     * v tem rezimu je izbirati dovoljeno interval dni
     */
    private boolean intervalSelectionEnabled;
    /**
     * Second picker whose buttons mirror this picker's highlighting and can end a drag begun here;
     * null when no picker is linked.
     */
    private JDayPicker otherDayPicker;

    /**
     * ali je na voljo opcija izbire tudi let
     */
    private boolean yearEnabled = true;

    public JDayPicker() {
        // One row of weekday labels plus six weeks, matching the 7 labels and 42 buttons that
        // recreateGrid adds.
        super(new GridLayout(7, 7));
        setDisplayedMonthDate(new Date());
        setBorder(new MgLineBorder(Color.LIGHT_GRAY, false, false, true, true));
    }

    public void setDisplayedMonthDate(Date displayedMonthDate) {
        // Compares at month precision, so moving to another day of the same month keeps the
        // buttons and only stores the new date: going from the 3rd to the 20th of May does not
        // rebuild.
        boolean monthAndYearHaveChanged = ObjectUtils.isDifferent(DateUtils.truncToMonth(displayedMonthDate), DateUtils.truncToMonth(this.displayedMonthDate));
        this.displayedMonthDate = displayedMonthDate;

        if (monthAndYearHaveChanged) {
            recreateGrid();
        }
    }

    public Date getDisplayedMonthDate() {
        return displayedMonthDate;
    }

    public void setSelectedDate(Date date) {
        setSelectedDateTimeInterval(date == null ? null : DateTimeInterval.wholeDay(date));
    }

    public Date getSelectedDate() {
        DateTimeInterval dateTimeInterval = getSelectedDateTimeInterval();
        // Without a selection there is no date. A selection must cover exactly one whole day.
        if (dateTimeInterval == null) {
            return null;
        }
        if (!dateTimeInterval.isDayInterval()) {
            throw new IllegalStateException("The current dateTimeInterval does not represent a single and complete day");
        }
        return dateTimeInterval.getFromDate();
    }

    public DateTimeInterval getSelectedDateTimeInterval() {
        return selectedDateTimeInterval;
    }

    public void setSelectedDateTimeInterval(DateTimeInterval selectedDateTimeInterval) {
        // An equal interval, or null when nothing is selected, returns without repainting or
        // firing.
        if (ObjectUtils.equalOrBothNull(this.selectedDateTimeInterval, selectedDateTimeInterval)) {
            return;
        }
        DateTimeInterval oldSelectedDateTimeInterval = this.selectedDateTimeInterval;
        this.selectedDateTimeInterval = selectedDateTimeInterval;
        highlightButtons(selectedDateTimeInterval);

        firePropertyChange("selectedDateTimeInterval", oldSelectedDateTimeInterval, selectedDateTimeInterval);
    }

    private void recreateGrid() {
        // Drops every label and button together with their mouse adapters; each call builds all 49
        // cells from scratch.
        removeAll();
        Calendar cal = DateUtils.getCalendar(DateUtils.truncToDate(displayedMonthDate));
        // Weeks always start on Monday, whatever the locale; createDayLabels and the leading-day
        // offset both read this setting.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        createDayLabels(cal);

        cal.set(Calendar.DAY_OF_MONTH, 1);
        // lastDayCal lands on the month's last day (the 1st plus one month, minus one day). Only
        // its MONTH is read, to grey out days that belong to neighbouring months.
        Calendar lastDayCal = (Calendar) cal.clone();
        lastDayCal.add(Calendar.MONTH, 1);
        lastDayCal.add(Calendar.DAY_OF_MONTH, -1);

        if (yearEnabled) {
            // poiscem prvi dan v koledarju
            int numberOfDaysInPreviousMonth = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
            cal.add(Calendar.DAY_OF_MONTH, -numberOfDaysInPreviousMonth);
        }

        Date today = DateUtils.truncToDate(new Date());
        // 42 cells are six full weeks, enough for any month plus a leading offset of up to six
        // days.
        for (int count = 0; count < 42; count++) {
            createDayButton(cal, lastDayCal, today);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The new buttons start unselected, so the stored selection is applied again before the
        // panel lays out and repaints its replaced children.
        highlightButtons(selectedDateTimeInterval);
        invalidate();
        validate();
        repaint();
    }

    private void createDayButton(Calendar cal, Calendar lastDayCal, Date today) {
        Date buttonDate = cal.getTime();
        DayButton button = new DayButton(buttonDate);

        if (yearEnabled) {
            // Both today and the cell date sit at midnight, because recreateGrid truncated its
            // start date, so exact equality marks one cell.
            if (buttonDate.equals(today)) {
                if (button.getFont() != null) {
                    button.setFont(button.getFont().deriveFont(Font.BOLD));
                }
                button.setForeground(Color.RED.darker());
            }
            if (!DateUtils.isWorkDay(buttonDate)) {
                button.setBackground(OFF_DAY_BACKGROUND_COLOR);
            }
        }

        // Days before the 1st or after the last day are greyed. This runs after the today
        // colouring, so today shown in a neighbouring month ends up grey.
        if (cal.get(Calendar.MONTH) != lastDayCal.get(Calendar.MONTH)) {
            button.setForeground(Color.LIGHT_GRAY);
        }

        // Each button gets its own adapter, registered for both click and motion events, because
        // dragging is what previews an interval.
        MyMouseAdapter myMouseAdapter = new MyMouseAdapter();
        button.addMouseListener(myMouseAdapter);
        button.addMouseMotionListener(myMouseAdapter);

        add(button);
    }

    private void createDayLabels(Calendar cal) {
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        // getShortWeekdays is indexed by the Calendar constants, 1 (Sunday) to 7 (Saturday).
        String[] dayNames = dateFormatSymbols.getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            int day = cal.getFirstDayOfWeek() + i;
            // With Monday (2) as the first day, day runs from 2 to 8; 8 wraps to 1, so the header
            // reads Monday through Sunday.
            String dayName = dayNames[day <= 7 ? day : day - 7];
            MgLabel label = new MgLabel(" " + dayName + " ");
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setBorder(DAY_BUTTON_BORDER);
            add(label);
        }
    }

    private void highlightButtons(DateTimeInterval dateInterval) {
        if (dateInterval != null) {
            // Widens the interval to whole days, from midnight of the first day to the end of the
            // last. A button's midnight date then falls inside even when the interval starts later
            // in that day.
            dateInterval = new DateTimeInterval(DateUtils.truncToDate(dateInterval.getFromDate()),
                DateUtils.getEndOfTheDay(dateInterval.getToDate()));
        }

        for (Component component : getComponents()) {
            if (component instanceof DayButton) {
                DayButton button = (DayButton) component;
                // A null or empty interval clears every button.
                button.setSelected(dateInterval != null && !dateInterval.isEmpty() && dateInterval.contains(button.getDate()));
            }
        }
        if (otherDayPicker != null) {
            // Passes on the already widened interval, so the linked picker highlights the same
            // span in its own grid.
            otherDayPicker.highlightButtons(dateInterval);
        }
    }

    public static void main(String[] args) {
        new ComponentTester(new JDayPicker());
    }

    private DateTimeInterval createDateInterval(Date sourceDate, Date targetDate) {
        // Orders the two dates and ends at the end of the later day. Dragging from the 12th back
        // to the 9th gives the 9th at 00:00 through the end of the 12th; equal dates give that one
        // day.
        return new DateTimeInterval(
            sourceDate.before(targetDate) ? sourceDate : targetDate,
            DateUtils.getEndOfTheDay(sourceDate.before(targetDate) ? targetDate : sourceDate));
    }

    private static class DayButton extends MgToggleButton {
        private Date date;

        private DayButton(Date date) {
            super("" + DateUtils.getDayOfMonth(date));
            this.date = date;

            // Not focusable, so clicking a day does not take keyboard focus. createDayButton may
            // later replace the white background for non-working days.
            setFocusable(false);
            setMargin(new Insets(0, 0, 0, 0));
            setBackground(Color.WHITE);
            setBorder(DAY_BUTTON_BORDER);
        }

        public Date getDate() {
            return date;
        }

    }

    public void setIntervalSelectionEnabled(boolean intervalSelectionEnabled) {
        this.intervalSelectionEnabled = intervalSelectionEnabled;
    }

    public boolean isIntervalSelectionEnabled() {
        return intervalSelectionEnabled;
    }

    public void addActionListener(ActionListener actionListener) {
        // Stored in JComponent's listenerList under the ActionListener key, where
        // fireActionPerformed reads them back.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        // One event object goes to every registered listener in turn; mouseReleased sends the
        // command DateTimeIntervalSelected.
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public void setOtherDayPicker(JDayPicker otherDayPicker) {
        this.otherDayPicker = otherDayPicker;
    }

    public void setYearEnabled(boolean yearEnabled) {
        // Rebuilds at once, because yearEnabled changes where the grid starts and how its cells
        // are coloured.
        this.yearEnabled = yearEnabled;
        recreateGrid();
    }

    private class MyMouseAdapter extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            // A press previews the same way as a drag, so a click highlights its day before
            // release commits it.
            mouseDragged(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Swing keeps sending drag events to the button that got the press, so the cell under
            // the pointer has to be looked up.
            DayButton targetButton = getTargetButton(e);
            if (targetButton == null) {
                // Outside any day cell the preview is dropped and the committed selection is shown
                // again.
                highlightButtons(selectedDateTimeInterval);
            } else {
                if (intervalSelectionEnabled) {
                    DayButton sourceButton = getSourceButton(e);
                    highlightButtons(createDateInterval(sourceButton.getDate(), targetButton.getDate()));
                } else {
                    highlightButtons(DateTimeInterval.wholeDay(targetButton.getDate()));
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            DayButton targetButton = getTargetButton(e);
            if (targetButton != null) {
                if (intervalSelectionEnabled) {
                    // Commits the span the last drag previewed. The property change fires only if
                    // the value differs, while the action event below fires on every release over
                    // a day.
                    setSelectedDateTimeInterval(createDateInterval(getSourceButton(e).getDate(), targetButton.getDate()));
                } else {
                    setSelectedDateTimeInterval(DateTimeInterval.wholeDay(targetButton.getDate()));
                }
                fireActionPerformed("DateTimeIntervalSelected");
            }

            // Re-applies the committed selection in every case, clearing a preview left by a
            // release outside the grid.
            highlightButtons(selectedDateTimeInterval);
        }

        private DayButton getTargetButton(MouseEvent e) {
            DayButton sourceButton = getSourceButton(e);
            // The event point is relative to the pressed button; adding that button's location
            // turns it into this panel's coordinates.
            Component component = sourceButton.getParent().getComponentAt(
                e.getPoint().x + sourceButton.getLocation().x,
                e.getPoint().y + sourceButton.getLocation().y);
            if (component instanceof DayButton) {
                return (DayButton) component;
            }
            if (otherDayPicker != null) {
                // If the pointer is not over a day here, its screen position is mapped into the
                // linked picker and that grid's cell is tested.
                Point point = e.getLocationOnScreen();
                SwingUtilities.convertPointFromScreen(point, otherDayPicker);
                component = otherDayPicker.getComponentAt(point);
            }

            return component instanceof DayButton ? (DayButton) component : null;
        }

        private DayButton getSourceButton(MouseEvent e) {
            // The adapter is attached only to DayButtons, so this cast holds.
            return (DayButton) e.getComponent();
        }
    }
}
