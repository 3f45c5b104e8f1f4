/*
 * Shows the months of one displayed year as a 4×3 grid of toggle buttons. The user can select one
 * month or, with interval selection on, a dragged span of months. A selection runs from the first
 * day of the earliest month to the end of the latest. highlightButtons projects any stored
 * interval onto the displayed year, so switching years re-highlights without changing the
 * selection. The mouse handlers preview spans through highlightButtons; release stores the
 * selection and fires a DateTimeIntervalSelected action event.
 */
package si.quasara.common.gui.date;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JPanel;

import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MgLineBorder;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class JMonthPicker extends JPanel {
    private boolean intervalSelectionEnabled;
    /**
     * The year the buttons stand for; it stays 0 until setDisplayedYear is called, and
     * createDateTimeInterval builds its dates in it.
     */
    private int displayedYear;
    private DateTimeInterval selectedDateTimeInterval;

    public JMonthPicker() {
        super(new GridLayout(4, 3));
        setBorder(new MgLineBorder(Color.LIGHT_GRAY, false, false, true, true));
        // Buttons are numbered from 0 in the order createMonthsList returns the names.
        // createDateTimeInterval passes that number to createDate, and highlightButtons compares
        // it with DateUtils.getMonth.
        int monthIndex = 0;
        for (String month : DateUtils.createMonthsList()) {
            MonthButton button = new MonthButton(monthIndex, month);

            MyMouseAdapter myMouseAdapter = new MyMouseAdapter();
            button.addMouseListener(myMouseAdapter);
            button.addMouseMotionListener(myMouseAdapter);

            add(button);
            monthIndex++;
        }
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public int getDisplayedYear() {
        return displayedYear;
    }

    public void setDisplayedYear(int displayedYear) {
        this.displayedYear = displayedYear;
        // Only the highlighting follows the new year; the selected interval is kept.
        highlightButtons(selectedDateTimeInterval);
    }

    private void highlightButtons(DateTimeInterval dateTimeInterval) {
        // fromMonth and toMonth clip the interval to the displayed year. The values 13 and -1 lie
        // outside the 0..11 button range, so no button can match; 0 and 11 mean the interval runs
        // past the start or the end of the year.
        int fromMonth;
        if (dateTimeInterval == null) {
            fromMonth = 13;
        } else if (dateTimeInterval.getFromDate() == null) {
            fromMonth = 0;
        } else {
            int fromYear = DateUtils.getYear(dateTimeInterval.getFromDate());
            // Example: an interval that starts the year before and ends in the displayed year
            // gives fromMonth 0 and toMonth = getMonth of its end date, so every month up to the
            // end is selected. A start in a later year selects nothing.
            if (fromYear < displayedYear) {
                fromMonth = 0;
            } else if (fromYear > displayedYear) {
                fromMonth = 13;
            } else {
                fromMonth = DateUtils.getMonth(dateTimeInterval.getFromDate());
            }
        }

        int toMonth;
        if (dateTimeInterval == null) {
            toMonth = -1;
        } else if (dateTimeInterval.getToDate() == null) {
            // A missing end date runs to the last month.
            toMonth = 11;
        } else {
            int toYear = DateUtils.getYear(dateTimeInterval.getToDate());
            if (toYear < displayedYear) {
                toMonth = -1;
            } else if (toYear > displayedYear) {
                toMonth = 11;
            } else {
                toMonth = DateUtils.getMonth(dateTimeInterval.getToDate());
            }
        }

        for (Component component : getComponents()) {
            if (component instanceof MonthButton) {
                MonthButton button = (MonthButton) component;
                // Inclusive range check; a null interval gives 13..-1 and clears every button.
                button.setSelected(fromMonth <= button.getMonth() && button.getMonth() <= toMonth);
            }
        }
    }

    public void setIntervalSelectionEnabled(boolean intervalSelectionEnabled) {
        this.intervalSelectionEnabled = intervalSelectionEnabled;
    }

    public boolean isIntervalSelectionEnabled() {
        return intervalSelectionEnabled;
    }

    public DateTimeInterval getSelectedDateTimeInterval() {
        return selectedDateTimeInterval;
    }

    public void setSelectedDateTimeInterval(DateTimeInterval dateTimeInterval) {
        // Equal or both-null values return without repainting or firing.
        if (ObjectUtils.equalOrBothNull(selectedDateTimeInterval, dateTimeInterval)) {
            return;
        }
        DateTimeInterval oldSelectedDateTimeInterval = selectedDateTimeInterval;
        selectedDateTimeInterval = dateTimeInterval;
        highlightButtons(selectedDateTimeInterval);

        // Fired after the buttons are updated, so listeners see them already in their new state.
        firePropertyChange("selectedDateTimeInterval", oldSelectedDateTimeInterval, dateTimeInterval);
    }

    private class MyMouseAdapter extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            // A press previews like a drag, so a click highlights its month at once.
            mouseDragged(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Drag events keep arriving at the pressed button, so the button under the pointer is
            // found from coordinates.
            MonthButton targetButton = getTargetButton(e);
            if (targetButton == null) {
                highlightButtons(selectedDateTimeInterval);
            } else {
                if (intervalSelectionEnabled) {
                    MonthButton sourceButton = getSourceButton(e);
                    highlightButtons(createDateTimeInterval(sourceButton.getMonth(), targetButton.getMonth()));
                } else {
                    // Single-month mode uses the same helper with equal months, which gives that
                    // whole month.
                    highlightButtons(createDateTimeInterval(targetButton.getMonth(), targetButton.getMonth()));
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            MonthButton targetButton = getTargetButton(e);
            if (targetButton != null) {
                if (intervalSelectionEnabled) {
                    setSelectedDateTimeInterval(createDateTimeInterval(getSourceButton(e).getMonth(), targetButton.getMonth()));
                } else {
                    setSelectedDateTimeInterval(createDateTimeInterval(targetButton.getMonth(), targetButton.getMonth()));
                }
                // Fires on every release over a month, even when the selection did not change; the
                // property change above fires only on a real change.
                fireActionPerformed("DateTimeIntervalSelected");
            }

            // Re-applies the committed selection, dropping any preview left by a release outside
            // the grid.
            highlightButtons(selectedDateTimeInterval);
        }

        private MonthButton getTargetButton(MouseEvent e) {
            MonthButton sourceButton = getSourceButton(e);
            // Shifts the button-relative point by the pressed button's location to get panel
            // coordinates; points outside every month button give null.
            Component component = sourceButton.getParent().getComponentAt(
                e.getPoint().x + sourceButton.getLocation().x,
                e.getPoint().y + sourceButton.getLocation().y);
            return component instanceof MonthButton ? (MonthButton) component : null;
        }

        private MonthButton getSourceButton(MouseEvent e) {
            return (MonthButton) e.getComponent();
        }
    }

    private DateTimeInterval createDateTimeInterval(int month1, int month2) {
        // Both dates fall in displayedYear, so a span never crosses years.
        Date date1 = DateUtils.createDate(displayedYear, month1, 1);
        Date date2 = DateUtils.createDate(displayedYear, month2, 1);

        // Example: dragging from button 2 back to button 0 orders the months, giving the first day
        // of month 0 through the end of month 2; equal months give that one month.
        return new DateTimeInterval(
            month1 < month2 ? date1 : date2,
            DateUtils.getEndOfMonth(month1 < month2 ? date2 : date1));
    }

    private static class MonthButton extends MgToggleButton {
        private int month;

        private MonthButton(int month, String monthName) {
            super(monthName);
            this.month = month;

            setFocusable(false);
            setMargin(new Insets(0, 0, 0, 0));
            setBackground(Color.WHITE);
            // Uses the day picker's border, so month cells and day cells look alike.
            setBorder(JDayPicker.DAY_BUTTON_BORDER);
        }

        public int getMonth() {
            return month;
        }

    }
}
