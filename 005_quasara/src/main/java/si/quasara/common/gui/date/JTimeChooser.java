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

/**
 * Widget for entering/selecting the time.
 *
 */
public class JTimeChooser extends JPanel implements GuiField, SaveableComponent {

	private MgInputFieldSupport inputFieldSupport;

	private MgFilteredField textField;
	//has the user already entered anything?
	private boolean entered;
	//whether we are showing seconds
	private boolean showingSeconds = false;
	//the originally entered time
	private TimeOfDay initialTime;

	private Pattern pattern;

	/**
	 * Constructor.
	 */
	public JTimeChooser() {
		// Only sets and parses when the text really changes. Parsing rewrites the text through
		// setTime, which comes back here, so the equality check ends the loop. For example, "810"
		// is parsed to 8:10 and rewritten as "08:10". That text is parsed again and gives the same
		// "08:10", so it stops there. textField is still null until this field's construction
		// returns, so any earlier setText is not parsed.
		textField = new MgFilteredField("0-9:", null, 
				4 /* columns - 4 for minutes, 6 for seconds */,
				5 /* maxLength */) {
			@Override
			public void setText(String t) {
				if(! getText().equals(t)) {
					super.setText(t);
					if(t != null && t.length() != 0 && textField != null) {
						parseEnteredTime();
					}
				}
			}
		};
		textField.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				// Temporary focus loss is ignored, so the field is only reformatted and listeners
				// are only notified when focus really leaves.
				if(! e.isTemporary()) {
					parseEnteredDateAndNotifyListeners();
				}
			}
		});
		inputFieldSupport = new MgInputFieldSupport(this, textField);
		setLayout(new BorderLayout());
		add(textField, BorderLayout.CENTER);
		entered = false;
		// Matches one or two hour digits, an optional colon and up to two minute digits. This must
		// stay equal to the pattern setShowingSeconds(false) installs.
		pattern = Pattern.compile("^(\\d{1,2}):?(\\d{0,2})$");
	}

	/**
	 * Sets the time to show in the chooser.
	 *
	 * @param time a date object to show in the chooser
	 */
	public void setTime(TimeOfDay time) {
		setTime(time, true);
	}

	/**
	 * Sets the time to show in the chooser.
	 *
	 * @param time a date object to show in the chooser
	 * @param setOriginalTime whether we want to use this time as a reference
	 * to save seconds and milliseconds.
	 */
	private void setTime(TimeOfDay time, boolean setOriginalTime) {
		// Only the public setTime records the reference time. Reformatting from parseEnteredTime
		// passes false, so the loaded time and its milliseconds are kept.
		if(setOriginalTime) {
			this.initialTime = time;
		}
		if(time == null) {
			textField.setText("");
		} else {
			// Zero-padded "HH:mm", or "HH:mm:ss" when seconds are shown. For example, 8:05:03
			// becomes "08:05" or "08:05:03".
			textField.setText((time.getHourOfDay() < 10 ? "0" : "") + time.getHourOfDay() + 
					":" + (time.getMinuteOfHour() < 10 ? "0" : "") + time.getMinuteOfHour() + 
					(showingSeconds ? ":" + (time.getSecondOfMinute() < 10 ? "0" : "") + 
							time.getSecondOfMinute() : ""));
		}
		revalidate();
		// Reset after setText, because setText may parse and reformat. A programmatic set never
		// counts as user input.
		if(setOriginalTime) {
			this.entered = false;
		}
	}

	/**
	 * Returns currently selected time.
	 *
	 * @return currently selected time
	 */
	public TimeOfDay getTime() {
		// Parsing may rewrite the field, so the text is read afterwards. Empty text gives null.
		// Non-empty text that cannot be parsed throws a UserException.
		TimeOfDay time = parseEnteredTime();
		String text = textField.getText();
		if(time == null && text != null && text.length() > 0) {
			throw new UserException(I18n.i18n("JTimeChooser.WrongTime", 
						"Wrong time inserted in the field"));
		}
		//if time has not changed (i.e. the user didn't press TAB or the time is
		//still the same) return initial time, because we want to preserve
		//milliseconds in case we are not showing seconds.
		if(time != null && initialTime != null && time.getHourOfDay() == initialTime.getHourOfDay() && 
				time.getMinuteOfHour() == initialTime.getMinuteOfHour() &&
				(! showingSeconds || time.getSecondOfMinute() == initialTime.getSecondOfMinute())) {
			// When seconds are hidden, parsing sets seconds to 0. Returning initialTime therefore
			// also keeps its seconds.
			return initialTime;
		}
		return time;
	}

	/**
	 * Parses the entered time. If the entered time is correct formats the
	 * textField field's text as well.
	 *
	 * @return an entered time
	 */
	private TimeOfDay parseEnteredTime() {
		// On success this rewrites the field text but leaves initialTime alone. It returns null
		// when there is no match or a value is out of range.
		final String text = textField.getText();
		if(text == null) {
			return null;
		}
		Matcher matchTime = pattern.matcher(text);
		if(matchTime.matches()) {
			// With no colon, the main pattern reads "810" as hour 81 and minute 0. Re-matching it
			// as one hour digit plus two minute digits gives 8:10.
			if(text.length() == 3 && ! text.matches(".*:.*")) {
				//"810"
				matchTime = Pattern.compile("^(\\d)(\\d{2})$").matcher(text);
				if(! matchTime.matches()) {
					// Cannot fail: the main pattern already accepted exactly three digits.
					throw new InternalError("Internal matching error");
				}
			}
			int hour = Integer.parseInt(matchTime.group(1));
			int min;
			int sec;
			try {
				// An empty minute group ("8" or "8:") makes parseInt throw, so the minutes become
				// 0.
				min = Integer.parseInt(matchTime.group(2));
			} catch(NumberFormatException nfe) {
				min = 0;
			}
			try {
				// When seconds are typed without them, group 3 is empty or null, and parseInt then
				// throws. That gives 0 seconds.
				sec = showingSeconds ? Integer.parseInt(matchTime.group(3)) : 0;
			} catch(NumberFormatException nfe) {
				sec = 0;
			} catch(IndexOutOfBoundsException iobe) {
				//the three digit pattern has no third group
				sec = 0;
			}
			
			//"81" -> 8:01
			if(hour >= 24 && text.length() == 2) {
				// Applies only to two digits whose value is not a valid hour. For example, "30"
				// becomes 3:00, while "23" stays 23:00.
				min = hour %  10;
				hour = hour / 10;
			}
			
			// Out-of-range values give null. For example, "25:00" or "12:75" give null, while
			// "12:7" gives 12:07.
			if(0 <= hour && hour < 24 && 0 <= min && min < 60 && 0 <= sec && sec < 60) {
				final TimeOfDay time = new TimeOfDay(hour, min, sec);
				setTime(time, false);
				return time;
			}
		}
		return null;
	}

	/**
	 * @see java.awt.Component#setEnabled(boolean)
	 *
	 * @param enabled enabled/disabled
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		textField.setEnabled(enabled);
	}

	/**
	 * @see javax.swing.text.JTextComponent#setEditable(boolean)
	 *
	 * @param editable editable/non-editable
	 */
	public void setEditable(boolean editable) {
		textField.setEditable(editable);
	}

	/**
	 * @see si.quasara.common.gui.widget.MgInputFieldSupport#isRequired()
	 *
	 * @return true if the component is marked as required
	 */
	public boolean isRequired() {
		return inputFieldSupport.isRequired();
	}

	/**
	 * @see si.quasara.common.gui.widget.MgInputFieldSupport#setRequired(boolean)
	 *
	 * @param required true to mark it as required
	 */
	public void setRequired(boolean required) {
		inputFieldSupport.setRequired(required);
	}

	/**
	 * @see si.quasara.common.gui.widget.MgInputFieldSupport#isShowingError()
	 *
	 * @return true if the component is showing an error
	 */
	public boolean isShowingError() {
		return inputFieldSupport.isShowingError();
	}

	/**
	 * @see si.quasara.common.gui.widget.MgInputFieldSupport#setShowingError(boolean)
	 */
	public void setShowingError(boolean showingError) {
		inputFieldSupport.setShowingError(showingError);
	}

	/**
	 * Notifies listeners of the time selected.
	 */
	private void notifyActionListeners() {
		fireActionPerformed(new ActionEvent(this, 0, "TimeSelected"));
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
	 * Fires action event.
	 *
	 * @param event an event to fire
	 */
	protected void fireActionPerformed(ActionEvent event) {
		for(ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(event);
		}
	}

	/**
	 * Parses the date that was entered in the field and notify action
	 * listeners.
	 */
	private void parseEnteredDateAndNotifyListeners() {
		//format the date
		parseEnteredTime();
		//notify listeners that the time was changed
		notifyActionListeners();
		//also notify GuiField listeners
		fireGuiFieldStateChanged();
		//remember that there has been some input
		entered = true;
	}

	/**
	 * True if there has been any user' action on the field for
	 * selecting a date.
	 *
	 * @return true if there has been any user' action on the field for
	 * selecting a date.
	 */
	public boolean isEntered() {
		return entered;
	}

	public boolean isShowingSeconds() {
		return showingSeconds;
	}

	public void setShowingSeconds(boolean showSeconds) {
		this.showingSeconds = showSeconds;
		if(showSeconds) {
			// 8 characters fit "HH:mm:ss". In the other mode, 5 fit "HH:mm".
			textField.setMaxLength(8);
			textField.setColumns(6);
			// Group 3 is optional, so it may be null. Switching the mode does not reformat the
			// text already in the field.
			pattern = Pattern.compile("^(\\d{1,2}):?(\\d{0,2}):?(\\d{0,2})?$");
		} else {
			textField.setMaxLength(5);
			textField.setColumns(4);
			pattern = Pattern.compile("^(\\d{1,2}):?(\\d{0,2})$");
		}
	}

	/**
	 * @see si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField#getFieldComponent()
	 */
	public JComponent getFieldComponent() {
		return this;
	}

	/**
	 * @see si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField#setData(Object)
	 */
	public void setData(Object data) {
		// UNDEFINED is compared by identity and clears the field. Any other value must be a
		// TimeOfDay or the cast fails.
		if(data == UNDEFINED) {
			setTime(null);
		} else {
			setTime((TimeOfDay) data);
		}
	}

	/**
	 * @see si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField#getData()
	 */
	public Object getData() {
		// May throw the UserException from getTime when the text is not a valid time.
		return getTime();
	}

	/**
	 * @see si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField#addStateChangedListener(si.quasara.blagajna.common.workstation.gui.GuiFieldListener)
	 */
	public void addStateChangedListener(GuiFieldListener listener) {
		listenerList.add(GuiFieldListener.class, listener);
	}

	/**
	 * @see si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField#removeStateChangedListener(si.quasara.blagajna.common.workstation.gui.GuiFieldListener)
	 */
	public void removeStateChangedListener(GuiFieldListener listener) {
		listenerList.remove(GuiFieldListener.class, listener);
	}

	/**
	 * @see si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField#getGuiFieldListeners()
	 */
	public EventListenerList getGuiFieldListeners() {
		// This is the live, shared list, which also holds this component's ActionListeners.
		return this.listenerList;
	}

	/**
	 * Fires GuiField event.
	 */
	protected void fireGuiFieldStateChanged() {
		Object[] listeners = listenerList.getListenerList();
		// The list holds pairs of class and listener. Walking it backwards notifies the most
		// recently added listener first. The class check skips ActionListeners in the shared list.
		for(int i = listeners.length - 2; i >= 0; i -= 2) {
			if(listeners[i] == GuiFieldListener.class) {
				GuiFieldListener guiFieldListener = (GuiFieldListener) listeners[i + 1];
				guiFieldListener.stateChanged(this);
			}
		}
	}

	/**
	 * Adds DocumentListener to the underlying field.
	 *
	 * @param documentListener 
	 */
	public void addDocumentListener(DocumentListener documentListener) {
		textField.getDocument().addDocumentListener(documentListener);
	}

	/**
	 * Requests focus on the underlying text field. Sadly
	 * <code>requestFocusInWindow</code> of the parent does not delegate the
	 * call to the textField.
	 *
	 * @see java.awt.Component#requestFocusInWindow()
	 *
	 * @return true if the textField was able to acquire focus
	 */
	public boolean requestFocusInWindow() {
		return textField.requestFocusInWindow();
	}

	/**
	 * Returns end time of the interval that ends at this time. E.g.
	 * "12:30" means everything that starts at "12:30" and ends in "12:30".
	 *
	 * @return end time of the interval that ends at this time or null if this
	 * time is null
	 */
	public TimeOfDay getEndTime() {
		TimeOfDay endTime = getTime();
		if(endTime == null) {
			return null;
		}
		if(! isShowingSeconds()) {
			// With seconds hidden, the time covers the whole minute. For example, 12:30 becomes
			// 12:30:59.999.
			endTime = endTime.withField(DateTimeFieldType.secondOfMinute(), 59);
		}
		endTime = endTime.withField(DateTimeFieldType.millisOfSecond(), 999);
		return endTime;
	}

	/**
	 * Saves the current state of the component to <code>
	 * InternalUserProperties</code>
	 *
	 * @param properties <code>InternalUserProperties</code> that stores field parameters
	 */
	public void saveState(InternalUserProperties properties) {
		// The component name is the property key, so unnamed choosers neither save nor load.
		if(getName() == null) {
			//name is required
			return;
		}
		
		// getTime may throw a UserException for invalid text, and this method passes it on.
		TimeOfDay time = getTime();
		if(time == null) {
			properties.removeProperty(getName());
		} else {
			int hours = time.getHourOfDay();
			int minutes = time.getMinuteOfHour();
			int seconds = time.getSecondOfMinute();
			int millis = time.getMillisOfSecond();
			// Stored as milliseconds of the day. For example, 12:30:15.250 becomes 43,200,000 +
			// 1,800,000 + 15,000 + 250 = 45,015,250.
			long millisOfDay = hours * 60L * 60L * 1000L + minutes * 60L * 1000L + 
				seconds * 1000L + millis;
			properties.setProperty(getName(), Long.valueOf(millisOfDay));
		}
	}
	
	/**
	 * Loads the last state of the component from <code>
	 * InternalUserProperties</code>
	 *
	 * @param properties <code>InternalUserProperties</code> that stores field parameters
	 */
	public void loadState(InternalUserProperties properties) {
		if(getName() == null) {
			//name is required
			return;
		}

		Long storedValue = properties.getLongProperty(getName());
		// A missing property leaves the shown time unchanged.
		if(storedValue != null) {
			TimeOfDay time = TimeOfDay.fromMillisOfDay(storedValue);
			// The loaded time becomes initialTime, so its milliseconds survive a later getTime.
			setTime(time);
		}
	}
}
