/*
 * Date field that counts as limited only while it holds a date. Setting null clears the limit, and
 * reading returns the chooser's date only while the field is limited. Required, editable and
 * entered state are handled by the embedded date-time chooser.
 */
package si.quasara.common.gui;

import java.util.Date;

import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.BoundComponent;
import si.quasara.common.gui.mgwidget.Resettable;

public class JDateLimitField extends JLimitField<Date> implements BoundComponent, Resettable {

	private JDateTimeChooser dateTimeChooser = new JDateTimeChooser();
	
	public JDateLimitField() {
		this(false);
	}
	
	public JDateLimitField(boolean timeVisible) {
		dateTimeChooser.setTimeEnabled(timeVisible);
		setValueComponent(dateTimeChooser);
	}

	public void reset() {
		setValue(null);
	}

	@Override
	public Date getValue() {
		// An unlimited field reports null even if the chooser still holds a date.
		return isLimited() ? dateTimeChooser.getDate() : null;
	}

	@Override
	public void setValue(Date d) {
		// The limit flag is set before the chooser gets the date, so a null date also switches the
		// field to unlimited.
		setLimited(d != null);
		dateTimeChooser.setDate(d);
	}

	@Override
	public void setRequired(boolean required) {
		super.setRequired(required);
		dateTimeChooser.setRequired(required);
	}
	
	@Override
	public boolean isEntered() {
		// The field counts as entered if either the limit part or the chooser reports input.
		return super.isEntered() 
			|| dateTimeChooser.isEntered();
	}
	
	@Override 
	public boolean isEditable() {
		return dateTimeChooser.isEditable();
	}
	
	@Override
	public void setEditable(boolean b) {
		dateTimeChooser.setEditable(b);
	}


}
