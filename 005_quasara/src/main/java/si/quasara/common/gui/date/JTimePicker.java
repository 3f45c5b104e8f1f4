package si.quasara.common.gui.date;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationFieldType;
import org.joda.time.TimeOfDay;

import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.util.StringUtils;
import si.quasara.tools.gui.ComponentTester;

/**
 * Editor for time. Clicking on the field selects the field.
 * Clicking on the + and - buttons increases and decreases the selected field.
 *
 */
public class JTimePicker extends JPanel {

	private MgToggleButton hourButton;
	private MgToggleButton minuteButton;
	private MgToggleButton secondButton;
	private MgToggleButton millisecondButton;
	private JButton increaseButton;
	private JButton decreaseButton;
	private JButton clearButton;

	private TimeOfDay time;
	private ButtonGroup group = new ButtonGroup();
	private MgToggleButton fieldButtons[];

	/**
	 * An end-of-range picker. 00:00:00.000 is shown as 24:00, and 00:00:00.001 stands for the
	 * midnight at the start of the day.
	 */
	private boolean isToTimePicker;

	/**
	 * Constructor.
	 */
	public JTimePicker() {
		this(false);
	}

	/**
	 * Constructor.
	 *
	 * @param secondsFieldVisible is the seconds field visible
	 */
	public JTimePicker(boolean secondsFieldVisible) {
		this(secondsFieldVisible, false);
	}

	/**
	 * Constructor.
	 *
	 * @param secondsFieldVisible is the seconds field visible
	 * @param milliSecondsFieldVisible is the milliseconds field visible
	 */
	public JTimePicker(boolean secondsFieldVisible, boolean milliSecondsFieldVisible) {
		super(new FlowLayout(FlowLayout.LEFT, 1, 0));

		hourButton = createButton(DateTimeFieldType.hourOfDay(), DurationFieldType.hours());
		minuteButton = createButton(DateTimeFieldType.minuteOfHour(), DurationFieldType.minutes());
		secondButton = createButton(DateTimeFieldType.secondOfMinute(), DurationFieldType.seconds());
		millisecondButton = createButton(DateTimeFieldType.millisOfSecond(), DurationFieldType.millis());

		JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 0, 0));

		decreaseButton = new MgButton("\u2012");
		decreaseButton.setMargin(new Insets(3, 3, 3, 3));
		decreaseButton.setModel(new RepeatableButtonModel());
		decreaseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				roll(-1);
			}
		});
		buttonsPanel.add(decreaseButton);

		increaseButton = new MgButton(" + ");
		increaseButton.setMargin(new Insets(3, 3, 3, 3));
		increaseButton.setModel(new RepeatableButtonModel());
		increaseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				roll(1);
			}
		});
		buttonsPanel.add(increaseButton);

		clearButton = new MgButton(" C ");
		clearButton.setMargin(new Insets(3, 3, 3, 3));
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clear();
			}
		});
		buttonsPanel.add(clearButton);

		add(hourButton);
		add(createSeparatorLabel(":", minuteButton));
		add(minuteButton);
		add(createSeparatorLabel(":", secondButton));
		add(secondButton);
		add(createSeparatorLabel(".", millisecondButton));
		add(millisecondButton);
		add(Box.createHorizontalStrut(5));
		add(buttonsPanel);

		// getSelectedFieldButton searches in this order.
		fieldButtons = new MgToggleButton[] {hourButton, minuteButton, secondButton, millisecondButton};

		// setTime comes last because it writes the text of all four field buttons. new TimeOfDay()
		// is the current time of day.
		setSecondsFieldVisible(secondsFieldVisible);
		setMillisecondsFieldVisible(milliSecondsFieldVisible);
		setTime(new TimeOfDay());
	}

	public boolean isToTimePicker() {
		return isToTimePicker;
	}

	public void setToTimePicker(boolean toTimePicker) {
		isToTimePicker = toTimePicker;
	}

	/**
	 * Sets focus on all components of this JTimePicker.
	 *
	 * @param focusable should the field be focusable
	 */
	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		hourButton.setFocusable(focusable);
		minuteButton.setFocusable(focusable);
		secondButton.setFocusable(focusable);
		millisecondButton.setFocusable(focusable);
		increaseButton.setFocusable(focusable);
		decreaseButton.setFocusable(focusable);
		clearButton.setFocusable(focusable);
	}

	/**
	 * Creates a separator label, e.g. ":" or ".".
	 *
	 * @param separator a separator
	 * @param button a button that this separator describes
	 *
	 * @return a separator label
	 */
	private MgLabel createSeparatorLabel(String separator, MgToggleButton button) {
		MgLabel label = new MgLabel(separator);
		label.setLabelFor(button);
		return label;
	}

	private void roll(int amount) {
		MgToggleButton fieldButton = getSelectedFieldButton();
		// Every field button has this property, set in createButton.
		DateTimeFieldType dateTimeFieldType = (DateTimeFieldType) fieldButton.getClientProperty(DateTimeFieldType.class);
		roll(amount, dateTimeFieldType);
		fireActionPerformed("TimeChanged");
	}

	private void clear() {
		MgToggleButton fieldButton = getSelectedFieldButton();
		DateTimeFieldType dateTimeFieldType = (DateTimeFieldType) fieldButton.getClientProperty(DateTimeFieldType.class);

		// If the selected field is already 0, the whole time is reset. For example, 12:30 with
		// minutes selected becomes 12:00, and a second press gives 00:00. In a to-time picker the
		// reset time shows as 24:00.
		if (getTime().get(dateTimeFieldType) == 0) {
			setTime(new TimeOfDay(0, 0, 0, 0));
		} else {
			setTime(getTime().withField(dateTimeFieldType, 0));
		}
		fireActionPerformed("TimeChanged");
	}

	/**
	 * Returns currently selected field.
	 *
	 * @return currently selected field
	 */
	private MgToggleButton getSelectedFieldButton() {
		// With nothing selected, the hour is selected as a side effect, so the first +, - or C
		// acts on hours.
		if(group.getSelection() == null) {
			//nothing selected, select hour
			hourButton.setSelected(true);
			return hourButton;
		} else {
			for(MgToggleButton fieldButton : fieldButtons) {
				if(fieldButton.isSelected()) {
					//we have the one
					return fieldButton;
				}
			}
		}
		//should never be thrown!
		throw new InternalError("should never come to this!");
	}

	/**
	 * Rolls (adds amount to) the specified field.
	 *
	 * @param amount an amount to add to the field
	 * @param dateTimeFieldType a selected field
	 */
	private void roll(int amount, DateTimeFieldType dateTimeFieldType) {
		//in a to-time picker 00:00:00.000 is shown as 24:00 and 00:00:00.001
		//stands for the midnight at the start of the day
		if (isToTimePicker() && getTime().equals(new TimeOfDay(0, 0, 0, 1))) {
			// From the start-of-day marker, stepping up drops the marker millisecond. For example,
			// hour gives 01:00, minute 00:01, second 00:00:01. With milliseconds selected, nothing
			// changes.
			if (amount == 1) {
				if (dateTimeFieldType == DateTimeFieldType.hourOfDay()) {
					setTime(new TimeOfDay(1, 0, 0, 0));
				} else if (dateTimeFieldType == DateTimeFieldType.minuteOfHour()) {
					setTime(new TimeOfDay(0, 1, 0, 0));
				} else if (dateTimeFieldType == DateTimeFieldType.secondOfMinute()) {
					setTime(new TimeOfDay(0, 0, 1, 0));
				}
			} else {
				// Stepping down from the start-of-day marker on hours gives 24:00 (00:00:00.000).
				// On minutes it gives 00:59, and on seconds 00:00:59.
				if (dateTimeFieldType == DateTimeFieldType.hourOfDay()) {
					setTime(new TimeOfDay(0, 0, 0, 0));
				} else if (dateTimeFieldType == DateTimeFieldType.minuteOfHour()) {
					setTime(new TimeOfDay(0, 59, 0, 0));
				} else if (dateTimeFieldType == DateTimeFieldType.secondOfMinute()) {
					setTime(new TimeOfDay(0, 0, 59, 0));
				}
			}
		} else if (isToTimePicker() && dateTimeFieldType == DateTimeFieldType.hourOfDay() && amount == 1 && getTime().equals(new TimeOfDay(0, 0, 0, 0))) {
			// From 24:00, one hour up wraps to the start-of-day marker rather than to 01:00.
			setTime(new TimeOfDay(0, 0, 0, 1));
		} else if (isToTimePicker() && dateTimeFieldType == DateTimeFieldType.hourOfDay() && amount == -1 && getTime().equals(new TimeOfDay(1, 0, 0, 0))) {
			// From 01:00, one hour down goes to the start-of-day marker rather than to 24:00.
			setTime(new TimeOfDay(0, 0, 0, 1));
		} else {
			int max = getMaximum(dateTimeFieldType);

			int value = getTime().get(dateTimeFieldType);
			value += amount;

			// Wraps within the field only, with no carry. For example, hour 23 + 1 gives 0, and
			// minute 0 - 1 gives 59. amount is always ±1 here, so one wrap is enough.
			if(value < 0) {
				value = max;
			} else if(value > max) {
				value = 0;
			}

			setTime(getTime().withField(dateTimeFieldType, value));
		}
	}

	/**
	 * Returns maximum value for the specified field.
	 *
	 * @param dateTimeFieldType the field
	 *
	 * @return maximum value for the specified
	 */
	private int getMaximum(DateTimeFieldType dateTimeFieldType) {
		int max;
		if(dateTimeFieldType == DateTimeFieldType.millisOfSecond()) {
			max = 999;
		} else if(dateTimeFieldType == DateTimeFieldType.hourOfDay()) {
			max = 23;
		} else {
			max = 59;
		}
		return max;
	}

	/**
	 * Creates a button that represents a single field.
	 *
	 * @param dateTimeFieldType field
	 * @param durationFieldType millis/seconds/minutes/hours/...
	 *
	 * @return a button that represents a single field
	 */
	private MgToggleButton createButton(DateTimeFieldType dateTimeFieldType, DurationFieldType durationFieldType) {
		MgToggleButton button = new MgToggleButton();
		button.putClientProperty(DateTimeFieldType.class, dateTimeFieldType);
		button.putClientProperty(DurationFieldType.class, durationFieldType);
		button.setMargin(new Insets(3, 3, 3, 3));
		// The group keeps at most one field button selected.
		group.add(button);
		return button;
	}

	/**
	 * Returns currently selected time.
	 *
	 * @return currently selected time
	 */
	public TimeOfDay getTime() {
		return time;
	}

	/**
	 * Sets the time to show in the chooser.
	 *
	 * @param time a date object to show in the chooser
	 */
	public void setTime(TimeOfDay time) {
		// A null time becomes 00:00:00.000, so getTime never returns null after construction.
		if(time == null) {
			//time can't be null!
			time = new TimeOfDay(0, 0, 0, 0);
		}
		this.time = time;
		// 00:00:00.000 in a to-time picker is the end of the day, shown as 24:00:00.000.
		final boolean shouldShow240000 = isToTimePicker() && time.equals(new TimeOfDay(0, 0, 0, 0));
		if (shouldShow240000) {
			hourButton.setText("24");
			minuteButton.setText("00");
			secondButton.setText("00");
			millisecondButton.setText("000");
		} else {
			hourButton.setText(leftPad(time.getHourOfDay(), 2));
			minuteButton.setText(leftPad(time.getMinuteOfHour(), 2));
			secondButton.setText(leftPad(time.getSecondOfMinute(), 2));
			millisecondButton.setText(leftPad(time.getMillisOfSecond(), 3));
		}
	}

	/**
	 * Returns end time of the interval that ends at this time. E.g.
	 * "12:30" means everything that starts at "12:30" and ends in "12:30".
	 *
	 * @return end time of the interval that ends at this time or null if this
	 * time is null
	 */
	public TimeOfDay getEndTime() {
		TimeOfDay time = getTime();
		if(time == null) {
			return null;
		}
		if (isToTimePicker()) {
			// The end is one millisecond before the shown time. For example, 24:00 gives
			// 23:59:59.999, and the start-of-day marker gives 00:00:00.000.
			return getTime().minusMillis(1);
		}

		// With seconds hidden, the time covers the whole minute. For example, 12:30 gives
		// 12:30:59.999.
		if(! isSecondsFieldVisible()) {
			time = time.withField(DateTimeFieldType.secondOfMinute(), 59);
		}
		time = time.withField(DateTimeFieldType.millisOfSecond(), 999);
		return time;
	}

	/**
	 * Sets the end time of the interval that ends at the specified time.
	 * In a to-time picker the shown time is one millisecond after the specified time.
	 *
	 * @param time time in "interval" format
	 */
	public void setEndTime(TimeOfDay time) {
		if(time == null) {
			setTime(null);
		} else {
			// In a to-time picker this is the inverse of getEndTime. For example, 23:59:59.999 is
			// shown as 24:00. In other pickers the time is shown as given.
			if (isToTimePicker()) {
				setTime(time.plusMillis(1));
			} else {
				setTime(time);
			}
		}
	}

	/**
	 * Pad the number with zeroes.
	 *
	 * @param num a number to pad
	 * @param length length of the returned string
	 *
	 * @return a string padded with zeros on left if the number is shorter
	 * than <code>length</code>
	 */
	private String leftPad(int num, int length) {
		// For example, 5 with length 2 gives "05", and 7 with length 3 gives "007".
		return StringUtils.leftPad("" + num, length, '0');
	}

	/**
	 * Shows/hides the seconds field.
	 *
	 * @param visible should the seconds field be visible
	 */
	public void setSecondsFieldVisible(boolean visible) {
		secondButton.setVisible(visible);
	}
	
	/**
	 * Is a seconds field visible.
	 *
	 * @return true if the seconds field is visible.
	 */
	public boolean isSecondsFieldVisible() {
		return secondButton.isVisible();
	}

	/**
	 * Shows/hides the milliseconds field.
	 *
	 * @param visible should the milliseconds field be visible
	 */
	public void setMillisecondsFieldVisible(boolean visible) {
		millisecondButton.setVisible(visible);
	}

	/**
	 * Is a milliseconds field visible?
	 *
	 * @return true if the milliseconds field is visible.
	 */
	public boolean isMillisecondsFieldVisible() {
		return millisecondButton.isVisible();
	}

	/**
	 * Adds an action listener.
	 *
	 * @param actionListener an action listener
	 */
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	/**
	 * Removes an action listener.
	 *
	 * @param actionListener an action listener
	 */
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Fires an action event.
	 *
	 * @param actionCommand action command
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for(ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * Test application
	 *
	 * @param args command-line args.
	 */
	public static void main(String[] args) {
		@SuppressWarnings("unused")
		ComponentTester componentTester = new ComponentTester(new JTimePicker());
	}
}
