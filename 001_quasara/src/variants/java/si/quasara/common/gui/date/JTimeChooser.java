/*
 * Lets the user type a time of day as digits and colons, and turns it into a Joda TimeOfDay. A
 * permanent focus loss parses the text, rewrites it as HH:MM through setTime(time, false), then
 * notifies ActionListeners and GuiFieldListeners, both held in the panel's inherited listenerList.
 * initialTime keeps the last value set from outside, so getTime can hand back that more precise
 * object when hour, minute and second still agree. The value is saved and loaded as milliseconds
 * of the day, keyed by the component name.
 */
package si.quasara.common.gui.date;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

import org.joda.time.DateTimeFieldType;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.SaveableComponent;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgFilteredField;
import si.quasara.common.gui.widget.MgInputFieldSupport;

public class JTimeChooser extends JPanel implements GuiField, SaveableComponent {
	private MgInputFieldSupport inputFieldSupport;
	/**
	 * Skipping unchanged text stops recursion: parsing calls setTime(time, false), which sets the
	 * same normalized text again. textField is still null while the anonymous field is being
	 * constructed, so parsing is skipped then.
	 */
	private MgFilteredField textField = new MgFilteredField("0-9:", null, 4, 5) {
		@Override
		public void setText(String t) {
			if (!getText().equals(t)) {
				super.setText(t);
				if (t != null && t.length() != 0 && textField != null)
					parseEnteredTime();
			}
		}
	};
	/**
	 * False after a value is set from outside, true after the user leaves the field.
	 */
	private boolean entered;
	private final Pattern pattern;
	private TimeOfDay initialTime;

	public JTimeChooser() {
		textField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				// Temporary losses, such as switching windows, do not trigger parsing or
				// notification.
				if (!e.isTemporary())
					parseEnteredDateAndNotifyListeners();
			}
		});
		inputFieldSupport = new MgInputFieldSupport(this, textField);
		this.setLayout(new BorderLayout());
		this.add(textField, BorderLayout.CENTER);
		entered = false;
		// Hour is one or two digits, the colon is optional and minutes are zero to two digits. For
		// example "9" gives hour 9 and an empty minute group.
		this.pattern = Pattern.compile("^(\\d{1,2}):?(\\d{0,2})$");
	}

	public void setTime(TimeOfDay time) {
		setTime(time, true);
	}

	/**
	 * With setOriginalTime false the call only normalizes the display and leaves initialTime and
	 * entered unchanged.
	 */
	private void setTime(TimeOfDay time, boolean setOriginalTime) {
		if (setOriginalTime)	//If setting the original time remember it. Also used for parsing
			initialTime = time;
		if (time == null)
			textField.setText("");
		else
			textField.setText((time.getHourOfDay() < 10 ? "0" : "") + time.getHourOfDay() + ":"
							+ (time.getMinuteOfHour() < 10 ? "0" : "") + time.getMinuteOfHour());
		this.revalidate();
		// Reset after setText, because setText reparses and could otherwise leave a stale state.
		if (setOriginalTime)
			entered = false;
	}

	public TimeOfDay getTime() {
		TimeOfDay time = parseEnteredTime();
		String text = textField.getText();
		// Empty text means no time and yields null; non-empty unparseable text is a user error.
		if (time == null && text != null && text.length() > 0)
			throw new UserException(I18n.i18n("JTimeChooser.WrongTime", "Wrong time inserted in the field"));
		// Parsed times always have zero seconds, so initialTime comes back only when its seconds
		// are zero too. Its milliseconds are then kept, because the display shows only HH:MM.
		if (time != null && initialTime != null && time.getHourOfDay() == initialTime.getHourOfDay()
				&& time.getMinuteOfHour() == initialTime.getMinuteOfHour() && time.getSecondOfMinute() == initialTime.getSecondOfMinute())
			return initialTime;
		return time;
	}

	//Interprets the timefield text.
	private TimeOfDay parseEnteredTime() {
		String text = textField.getText();
		if (text == null)
			return null;
		Matcher matchTime = pattern.matcher(text);
		if (matchTime.matches()) {
			// The greedy pattern reads "930" as hour 93 and minute 0, so it is matched again as
			// one hour digit plus two minute digits, giving 9:30.
			if (text.length() == 3 && !text.matches(".*:.*")) {		//Missing delimiter in time, like 930
				matchTime = Pattern.compile("^(\\d)(\\d{2})$").matcher(text);
				if (!matchTime.matches())
					throw new InternalError("Internal matching error");
			}
			//Time format was found
			int hour = Integer.parseInt(matchTime.group(1));
			int min;
			int sec = 0;
			try {
				// An empty minute group, as in "9" or "9:", makes parseInt fail, so the minute
				// becomes 0.
				min = Integer.parseInt(matchTime.group(2));
			} catch (NumberFormatException e) {
				min = 0;
			}

			// Two digits that can't be an hour are split into hour and minute, so "25" becomes
			// 02:05 and "99" becomes 09:09.
			if (hour >= 24 && text.length() == 2) {
				min = hour % 10;
				hour /= 10;
			}
			// Out-of-range values such as "12:75" fall through and return null without touching
			// the text.
			if (0 <= hour && hour < 24 && 0 <= min && min < 60 && 0 <= sec && sec < 60) {
				TimeOfDay time = new TimeOfDay(hour, min, sec);
				setTime(time, false);			//Keep the original time which may have more precision than the set one.
				return time;
			}
		}
		return null;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The panel's enabled state does not reach its child, so it is passed on explicitly.
		textField.setEnabled(enabled);
	}

	//Sets the field to the readonly state.
	public void setEditable(boolean editable) {
		textField.setEditable(editable);
	}

	//Returns the state if the field is required.
	public boolean isRequired() {
		return inputFieldSupport.isRequired();
	}

	//Forces the state of the field to the required.
	public void setRequired(boolean required) {
		inputFieldSupport.setRequired(required);
	}

	public boolean isShowingError() {
		return inputFieldSupport.isShowingError();
	}

	public void setShowingError(boolean showingError) {
		inputFieldSupport.setShowingError(showingError);
	}

	private void notifyActionListeners() {
		fireActionPerformed(new ActionEvent(this, 0, "TimeSelected"));
	}


	//--------------------------------------- Listeneri ------------------------------------------------
	public void addActionListener(ActionListener actionListener) {
		this.listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		this.listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(ActionEvent event) {
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(event);
		}
	}

	//Obravnava vneseni cas.
	private void parseEnteredDateAndNotifyListeners() {
		// The result is dropped here; the call only normalizes the text, and listeners fire even
		// when the text is invalid.
		parseEnteredTime();
		notifyActionListeners();
		fireGuiFieldStateChanged();
		entered = true;
	}

	public boolean isEntered() {
		return entered;
	}

	@Override
	public JComponent getFieldComponent() {
		return this;
	}

	@Override
	public void setData(Object data) {
		if (data == UNDEFINED)
			setTime(null);
		else
			setTime((TimeOfDay)data);
	}

	@Override
	public Object getData() {
		// Can throw UserException when the text does not parse.
		return getTime();
	}

	@Override
	public void addStateChangedListener(GuiFieldListener listener) {
		listenerList.add(GuiFieldListener.class, listener);
	}

	@Override
	public void removeStateChangedListener(GuiFieldListener listener) {
		listenerList.remove(GuiFieldListener.class, listener);
	}

	@Override
	public EventListenerList getGuiFieldListeners() {
		return listenerList;
	}

	//Notify GuiFieldListeners that the field state has changed
	protected void fireGuiFieldStateChanged() {
		final Object[] listeners = listenerList.getListenerList();
		// EventListenerList stores class and listener pairs, so the loop steps by two, and the
		// last added listener is notified first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == GuiFieldListener.class) {
				GuiFieldListener guiFieldListener = (GuiFieldListener) listeners[i + 1];
				guiFieldListener.stateChanged(this);
			}
		}
	}

	public void addDocumentListener(DocumentListener documentListener) {
		textField.getDocument().addDocumentListener(documentListener);
	}

	@Override
	public boolean requestFocusInWindow() {
		return textField.requestFocusInWindow();
	}

	public TimeOfDay getEndTime() {
		TimeOfDay endTime = getTime();
		if (endTime == null)
			return null;
		// Extends the time to the end of its minute, e.g. 09:30 becomes 09:30:59.999, for use as
		// an inclusive upper bound.
		return endTime.withField(DateTimeFieldType.millisOfSecond(), 999).withField(DateTimeFieldType.secondOfMinute(), 59);
	}

	@Override
	public void saveState(InternalUserProperties properties) {
		// The name is the property key, so unnamed components are neither saved nor loaded.
		if (this.getName() == null)
			return;
		TimeOfDay time = getTime();
		if (time == null)
			properties.removeProperty(this.getName());
		else {
			int hourOfDay = time.getHourOfDay();
			int minuteOfHour = time.getMinuteOfHour();
			int secondOfMinute = time.getSecondOfMinute();
			int millisOfSecond = time.getMillisOfSecond();
			// For example, 09:30:00.000 gives 9*3600000 + 30*60000 = 34200000.
			long millisOfDay = hourOfDay * 60L * 60L * 1000L + minuteOfHour * 60L * 1000L + secondOfMinute * 1000L + millisOfSecond;
			properties.setProperty(this.getName(), Long.valueOf(millisOfDay));
		}
	}

	@Override
	public void loadState(InternalUserProperties properties) {
		if (this.getName() == null)
			return;
		Long storedValue = properties.getLongProperty(this.getName());
		// A missing property leaves the current field value unchanged.
		if (storedValue != null) {
			// Goes through the public setTime, so the loaded value becomes initialTime and its
			// seconds and millis can be returned by getTime.
			setTime(TimeOfDay.fromMillisOfDay(storedValue.longValue()));
		}
	}
}
