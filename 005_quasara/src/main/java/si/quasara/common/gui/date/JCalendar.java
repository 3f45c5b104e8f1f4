/*
 * Combines a month-and-year header with two cards, a day picker and a month picker, into one
 * calendar panel. Property changes on the header drive the cards: a change of year mode swaps
 * between the month grid and the day grid, and any other change moves the day grid to the header's
 * month. A day picker selection is re-fired as this panel's selectedDateTimeInterval property. A
 * month picker selection either drills into a single month or, for a multi-month range, becomes
 * the selected interval and fires DateIntervalSelected.
 */
package si.quasara.common.gui.date;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.tools.gui.ComponentTester;

public class JCalendar extends JPanel {

	private JMonthAndYearPicker monthAndYearPicker;

	private JDayPicker dayPicker;

	private JMonthPicker monthPicker;

	private CardLayout cardLayout;

	private JPanel cardPanel;

	private boolean yearEnabled = true;

	public JCalendar() {
		super(new BorderLayout());
		monthAndYearPicker = new JMonthAndYearPicker();
		monthAndYearPicker.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Every header change keeps the month picker on the header's year, whatever
				// property changed.
				monthPicker.setDisplayedYear(monthAndYearPicker.getYear());
				if ("yearMode".equals(evt.getPropertyName())) {
					// zapuscanje v leto
					if (monthAndYearPicker.isYearMode())
						// prenesi izrbrani interval na monthpicker
						monthPicker.setSelectedDateTimeInterval(getSelectedDateTimeInterval());
					// These card names must match those given to cardPanel.add below; year mode
					// shows the month grid, otherwise the day grid.
					cardLayout.show(cardPanel, monthAndYearPicker.isYearMode() ? "MonthChooser" : "DayChooser");
				} else {
					// Any other property change, such as a new month, points the day grid at the
					// header's date.
					dayPicker.setDisplayedMonthDate(monthAndYearPicker.getDate());
				}
			}
		});
		add(monthAndYearPicker, BorderLayout.NORTH);
		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout);
		add(cardPanel, BorderLayout.CENTER);

		dayPicker = new JDayPicker();
		dayPicker.addActionListener(new ForwardingActionListener(this));
		dayPicker.addPropertyChangeListener("selectedDateTimeInterval",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						// Re-fired under the same property name with this panel as source, so
						// callers can listen on JCalendar alone.
						JCalendar.this.firePropertyChange("selectedDateTimeInterval",
								evt.getOldValue(), evt.getNewValue());
					}
				});
		cardPanel.add(dayPicker, "DayChooser");

		monthPicker = new JMonthPicker();
		monthPicker.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DateTimeInterval selectedDateTimeInterval = monthPicker.getSelectedDateTimeInterval();
				int fromMonth = DateUtils.getMonth(selectedDateTimeInterval.getFromDate());
				int toMonth = DateUtils.getMonth(selectedDateTimeInterval.getToDate());
				// Choosing one month, for example March to March, drills down: the header moves to
				// that month and leaves year mode, which through the header listener above shows
				// the day grid. A range such as January to March is instead taken as the selection
				// and reported to action listeners.
				if (fromMonth == toMonth) {
					monthAndYearPicker.setMonth(fromMonth);
					monthAndYearPicker.setYearMode(false);
				} else {
					setSelectedDateTimeInterval(selectedDateTimeInterval);
					fireActionPerformed("DateIntervalSelected");
				}
			}
		});
		cardPanel.add(monthPicker, "MonthChooser");
	}

	public boolean isYearEnabled() {
		return yearEnabled;
	}

	public void setYearEnabled(boolean yearEnabled) {
		this.yearEnabled = yearEnabled;
		monthAndYearPicker.setYearEnabled(yearEnabled);
		dayPicker.setYearEnabled(yearEnabled);
	}

	public void setSelectedDate(Date date) {
		dayPicker.setSelectedDate(date);
	}

	public Date getSelectedDate() {
		return dayPicker.getSelectedDate();
	}

	/**
	 * Returns the selected date interval
	 */
	public DateTimeInterval getSelectedDateTimeInterval() {
		// The day picker owns the selection; the month picker is only seeded from it when year
		// mode is entered.
		return dayPicker.getSelectedDateTimeInterval();
	}

	/**
	 * Sets the selected date interval
	 */
	public void setSelectedDateTimeInterval(DateTimeInterval dateTimeInterval) {
		// Both pickers are updated so the selection matches whichever card is showing.
		monthPicker.setSelectedDateTimeInterval(dateTimeInterval);
		dayPicker.setSelectedDateTimeInterval(dateTimeInterval);		
	}

	public void setDisplayedMonth(Date month) {
		// Null falls back to the current date.
		monthAndYearPicker.setDate(month == null ? new Date() : month);
	}

	// overriden to propagate the focus to children components
	@Override
	public void setFocusable(boolean focusable) {
		// Only the header receives the flag; the pickers and this panel's own focusable flag are
		// left as they are.
		monthAndYearPicker.setFocusable(focusable);
	}

	public void setIntervalSelectionEnabled(boolean intervalSelectionEnabled) {
		dayPicker.setIntervalSelectionEnabled(intervalSelectionEnabled);
		monthPicker.setIntervalSelectionEnabled(intervalSelectionEnabled);
	}

	public boolean isIntervalSelectionEnabled() {
		return dayPicker.isIntervalSelectionEnabled();
	}

	// listener proxy methods

	public void addActionListener(ActionListener actionListener) {
		// Kept in the panel's inherited listenerList, which fireActionPerformed reads back by
		// listener type.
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

	public static void main(String[] args) {
		new ComponentTester(new JCalendar());
	}

	public void setYearMode(boolean yearMode) {
		monthAndYearPicker.setYearMode(yearMode);
	}

	public boolean isYearMode() {
		return monthAndYearPicker.isYearMode();
	}

	/**
	 * Links this calendar's day picker with the day picker of the other calendar
	 */
	public void setOtherCalendar(JCalendar otherCalendar) {
		// The link is between the two day pickers only; headers and month pickers stay
		// independent.
		dayPicker.setOtherDayPicker(otherCalendar.dayPicker);
	}

}
