/*
 * Panel for entering a Duration as up to six integer parts, years down to seconds, each followed
 * by a unit label, with a pair of radio buttons choosing between unlimited and limited. Selecting
 * the unlimited button disables every part field through an item listener. getDuration then
 * returns null, as it also does when every part is empty or zero. setDuration goes the other way:
 * it selects the limited button and fills each field, or clears them all for a null or empty
 * duration. Each field's visibility is toggled together with the spacing struts stored on it, and
 * a custom focus policy skips years and months while they are hidden.
 */
package si.quasara.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.mgwidget.Resettable;
import si.quasara.common.gui.widget.NewBoundComponent;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.ObjectUtils;

public class JDurationField extends JPanel implements NewBoundComponent<Duration>, Resettable, GuiField {

	/**
	 * All six part fields are built with the same arguments. Bulk settings reach them through the
	 * fields list.
	 */
	private MgIntegerField yearsField = new MgIntegerField(0, 2);

	private MgIntegerField monthsField = new MgIntegerField(0, 2);

	private MgIntegerField daysField = new MgIntegerField(0, 2);

	private MgIntegerField hoursField = new MgIntegerField(0, 2);

	private MgIntegerField minutesField = new MgIntegerField(0, 2);

	private MgIntegerField secondsField = new MgIntegerField(0, 2);

	/**
	 * Fixed order from years to seconds. Clearing, enabling, required, editable, error display and
	 * listener registration all walk this list.
	 */
	private List<MgIntegerField> fields =
		Arrays.asList(yearsField, monthsField, daysField, hoursField, minutesField, secondsField);

	/**
	 * Width in pixels of the strut after each radio button and after each unit label.
	 */
	private static final int SPACE_BETWEEN_FIELDS = 5;

	/**
	 * Width in pixels of the strut between a part field and its unit label.
	 */
	private static final int SPACE_BETWEEN_FIELD_AND_TEXT = 1;

	private MgRadioButton unlimitedDurationRadioButton;

	private MgRadioButton limitedDurationRadioButton;

	private String boundProperty;

	/**
	 * The struts after the radio buttons are kept so setRadioButtonsVisible can hide them with the
	 * buttons and leave no gap.
	 */
	private Component unlimitedDurationStrut;
	
	private Component limitedDurationStrut;

	
	
	
	public JDurationField() {
		// Components go left to right: unlimited button, strut, limited button, strut, then a
		// field, strut, label, strut group for each part.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		unlimitedDurationRadioButton = new MgRadioButton(I18n.widgetI18n("JDurationField.UnlimitedLabel", "unlimited"));
		limitedDurationRadioButton = new MgRadioButton(I18n.widgetI18n("JDurationField.LimitedLabel", "limited to"));

		// The group makes the two buttons exclusive, so the unlimited button can only be
		// deselected by selecting the limited one.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(unlimitedDurationRadioButton);
		buttonGroup.add(limitedDurationRadioButton);
		
		add(unlimitedDurationRadioButton);
		unlimitedDurationStrut = Box.createHorizontalStrut(SPACE_BETWEEN_FIELDS);
		add(unlimitedDurationStrut);
		add(limitedDurationRadioButton);
		limitedDurationStrut = Box.createHorizontalStrut(SPACE_BETWEEN_FIELDS);
		add(limitedDurationStrut);

		addField(I18n.widgetI18n("JDurationField.YearsLabel", "y"), yearsField);
		addField(I18n.widgetI18n("JDurationField.MonthsLabel", "m"), monthsField);
		addField(I18n.widgetI18n("JDurationField.DaysLabel", "d"), daysField);
		addField(I18n.widgetI18n("JDurationField.HoursLabel", "h"), hoursField);
		addField(I18n.widgetI18n("JDurationField.MinutesLabel", "m"), minutesField);
		addField(I18n.widgetI18n("JDurationField.SecondsLabel", "s"), secondsField);
		
		// This fires on both selection and deselection of the unlimited button. Selecting it
		// disables every part field, and deselecting it enables them again.
		unlimitedDurationRadioButton.addItemListener(new ItemListener() {
			
			public void itemStateChanged(ItemEvent e) {
				boolean enableFields = e.getStateChange() != ItemEvent.SELECTED;
				for (MgIntegerField field : fields) {
					field.setEnabled(enableFields);
				}
			}
			
		});
		
		// The panel supplies its own traversal order for its children while still being part of
		// the surrounding focus cycle.
		setFocusTraversalPolicyProvider(true);
		setFocusTraversalPolicy(new MyFocusTraversalPolicy());
		// seconds are invisible by default
		setSecondsFieldVisible(false);
		
	}

	
	/**
	 * Both struts are stored as client properties on the field so setStrutsVisible can later find
	 * them. setLabelFor links the unit label to its field.
	 */
	private void addField(WidgetI18n widgetI18n, MgIntegerField field) {
		Component strutBetweenFieldAndText = Box.createHorizontalStrut(SPACE_BETWEEN_FIELD_AND_TEXT);
		Component strutAfterField = Box.createHorizontalStrut(SPACE_BETWEEN_FIELDS);
		field.putClientProperty("strutBetweenFieldAndText", strutBetweenFieldAndText);
		field.putClientProperty("strutAfterField", strutAfterField);
		add(field);
		add(strutBetweenFieldAndText);
		MgLabel label = new MgLabel(widgetI18n);
		label.setLabelFor(field);
		add(label);
		add(strutAfterField);
	}

	public void reset() {
		setDuration(null);
	}

	public void setBoundPropertyValue(Duration duration) {
		setDuration(duration);
	}

	public Duration getBoundPropertyValue() {
		return getDuration();
	}

	public boolean isModified(Duration value) {
		return ObjectUtils.isDifferent(value, getDuration());
	}

	public Duration getDuration() {
        Integer years = getFieldValue(yearsField);
        Integer months = getFieldValue(monthsField);
        Integer days = getFieldValue(daysField);
        Integer hours = getFieldValue(hoursField);
        Integer minutes = getFieldValue(minutesField);
        Integer seconds = getFieldValue(secondsField);
		// Example: with limited selected, days 3 and every other part empty or 0, the result is
		// Duration(null, null, 3, null, null, null). If every part is empty or 0, or unlimited is
		// selected, the result is null.
		return !unlimitedDurationRadioButton.isSelected() && (years != null || months != null || days != null || hours != null
			|| minutes != null || seconds != null) ? new Duration(years, months, days, hours, minutes, seconds) : null;
	}

    private Integer getFieldValue(MgIntegerField field) {
        Integer years = field.getValue();
        if( years != null && years.intValue() == 0) {
        	// replace 0 with null, so we return always null instead of Duration having all nulls
        	// this also means we cannot set a Duration with all 0s, but non-null ones, but we don't
        	// care, because the check afterwards doesn't set it at all
        	years = null;
        }
        return years;
    }

	public void setDuration(Duration duration) {
		// For a null or empty duration, every field is cleared. The unlimited button is selected
		// only while the buttons are visible. With hidden buttons, selecting it would disable the
		// fields through the item listener and leave no visible way back.
		if( duration == null || duration.isEmpty() ) {
			if( isRadioButtonsVisible() ) {				
				unlimitedDurationRadioButton.setSelected(true);
			}
			for (MgIntegerField field : fields) {
				field.setValue(null);
			}
		}
		else {
			// If unlimited was selected, this deselects it, and its item listener enables the
			// fields before they are filled.
			limitedDurationRadioButton.setSelected(true);
			yearsField.setValue(duration.getYears());
			monthsField.setValue(duration.getMonths());
			daysField.setValue(duration.getDays());
			hoursField.setValue(duration.getHours());
			minutesField.setValue(duration.getMinutes());
			secondsField.setValue(duration.getSeconds());
		}
	}

	
	public String getBoundProperty() {
		return boundProperty;
	}

	
	public void setBoundProperty(String boundProperty) {
		this.boundProperty = boundProperty;
	}

	
	public boolean isRequired() {
		// Only yearsField is read. setRequired sets all six fields alike, so it stands for the
		// rest.
		return yearsField.isRequired();
	}

	
	public void setRequired(boolean required) {
		for (MgIntegerField field : fields) {
            field.setRequired(required);
        }
	}

	public boolean isEntered() {
		for (MgIntegerField field : fields) {
			// Returns true as soon as any part field reports input, hidden fields included.
			if( field.isEntered() ) return true;
		}
		return false;
	}
	
	
	public void setUnlimitedLabel(WidgetI18n widgetI18n) {
		unlimitedDurationRadioButton.setWidgetI18n(widgetI18n);
	}

	
	public void setLimitedLabel(WidgetI18n widgetI18n) {
		limitedDurationRadioButton.setWidgetI18n(widgetI18n);
	}

	
	public void setShowingError(boolean showingError) {
		unlimitedDurationRadioButton.setShowingError(showingError);
		limitedDurationRadioButton.setShowingError(showingError);
		for (MgIntegerField field : fields) {
			field.setShowingError(showingError);
		}
	}

	
	public void addActionListener(ActionListener actionListener) {
		// Stored in the listener list inherited from the Swing component base.
		listenerList.add(ActionListener.class, actionListener);
	}

	
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	
	public boolean isEditable() {
		// Only yearsField is read, because setEditable sets all six fields alike.
		return yearsField.isEditable();
	}


	public void setEditable(boolean b) {
		for (MgIntegerField field : fields) {
            field.setEditable(b);
        }
	}
	

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        unlimitedDurationRadioButton.setEnabled(b);
        limitedDurationRadioButton.setEnabled(b);
        for (MgIntegerField field : fields) {
            // A part field is enabled only when the panel is enabled and unlimited is not
            // selected, which matches the item listener's rule. The label helper is called for
            // each field after its state changes.
            field.setEnabled(b && !unlimitedDurationRadioButton.isSelected());
            MgWidgetUtils.enableOrDisableLabels(field);
        }
    }


	//
	// GuiField implementation
	//
	@Override
	public JComponent getFieldComponent() {
		return this;
	}

	@Override
	public void setData(Object data) {
		// The UNDEFINED marker clears the field instead of being cast to Duration.
		if( data == UNDEFINED ) {
			setDuration(null);
		} else {			
			setDuration((Duration) data);
		}
	}

	@Override
	public Object getData() {
		return getDuration();
	}


	@Override
	public void addStateChangedListener(GuiFieldListener listener) {
		// The listener is registered on the unlimited button and every part field. The limited
		// button changes state only together with the unlimited one inside their group, so it
		// needs no registration.
		unlimitedDurationRadioButton.addStateChangedListener(listener);
        for (MgIntegerField field : fields) {
            field.addStateChangedListener(listener);
        }
	}


	@Override
	public void removeStateChangedListener(GuiFieldListener listener) {
		unlimitedDurationRadioButton.removeStateChangedListener(listener);
		for (MgIntegerField field : fields) {
			field.removeStateChangedListener(listener);
		}
	}


	@Override
	public EventListenerList getGuiFieldListeners() {
		// the state changed listeners are registered on every field, so the
		// listener list of yearsField stands for the whole component
		return yearsField.getGuiFieldListeners();
	}


	// The custom focus traversal policy provides moving the focus correctly
	// over enabled/disabled radio button and fields
	private class MyFocusTraversalPolicy extends LayoutFocusTraversalPolicy {
		public Component getDefaultComponent(Container aContainer) {
			// Focus enters at the unlimited button, or at no component while that button is
			// disabled.
			return unlimitedDurationRadioButton.isEnabled() ? unlimitedDurationRadioButton : null;
		} 

		public Component getComponentAfter(Container aContainer, Component aComponent) {
			// From the limited button the focus goes straight to daysField while years and months
			// are hidden.
			if (aComponent == limitedDurationRadioButton && daysField.isEnabled()
					&& !yearsField.isVisible() && !monthsField.isVisible()) {
				return daysField;
			} else {
				return super.getComponentAfter(aContainer, aComponent);
			}
		}

		public Component getFirstComponent(Container aContainer) {
			return unlimitedDurationRadioButton;
		}

		public Component getLastComponent(Container aContainer) {
			// Backward traversal ends at yearsField when it is enabled, otherwise at the limited
			// button, otherwise at no component.
			return yearsField.isEnabled() ? yearsField : (limitedDurationRadioButton.isEnabled() ? 
					limitedDurationRadioButton : null);
		}
		
		public Component getComponentBefore(Container aContainer, Component aComponent) {
			// Mirrors getComponentAfter: going back from daysField returns to the limited button
			// while years and months are hidden.
			if (aComponent == daysField && !yearsField.isVisible() && !monthsField.isVisible()) {
				return limitedDurationRadioButton;
			} else {
				return super.getComponentBefore(aContainer, aComponent);
			}
		}
	}


	/**
	 * Toggles the visibility of yearsField as well as of the spaces next to it.
	 * @param visible
	 */
	public void setYearsFieldVisible(boolean visible) {
		yearsField.setVisible(visible);
		setStrutsVisible(yearsField, visible);
	}

	
	public boolean isYearsFieldVisible() {
		return yearsField.isVisible();
	}

	
	public void setMonthsFieldVisible(boolean visible) {
		monthsField.setVisible(visible);
		setStrutsVisible(monthsField, visible);
	}

	
	public boolean isMonthsFieldVisible() {
		return monthsField.isVisible();
	}

	
	public void setDaysFieldVisible(boolean visible) {
		daysField.setVisible(visible);
		setStrutsVisible(daysField, visible);
	}

	
	public boolean isDaysFieldVisible() {
		return daysField.isVisible();
	}

	
	public void setHoursFieldVisible(boolean visible) {
		hoursField.setVisible(visible);
		setStrutsVisible(hoursField, visible);
	}

	
	public boolean isHoursFieldVisible() {
		return hoursField.isVisible();
	}

	
	public void setMinutesFieldVisible(boolean visible) {
		minutesField.setVisible(visible);
		setStrutsVisible(minutesField, visible);
	}

	
	private void setStrutsVisible(MgIntegerField field, boolean visible) {
		// Both struts were stored by addField, which every part field goes through, so both
		// properties are present.
		Component strutBetweenFieldAndText = (Component) field.getClientProperty("strutBetweenFieldAndText");
		strutBetweenFieldAndText.setVisible(visible);
		Component strutAfterField = (Component) field.getClientProperty("strutAfterField");
		strutAfterField.setVisible(visible);
	}


	public boolean isMinutesFieldVisible() {
		return minutesField.isVisible();
	}

	
	public void setSecondsFieldVisible(boolean visible) {
		secondsField.setVisible(visible);
		setStrutsVisible(secondsField, visible);
	}

	
	public boolean isSecondsFieldVisible() {
		return secondsField.isVisible();
	}
	

	/**
	 * Shows or hides the radio buttons; hiding them selects the "limited" option.
	 * @param visible
	 */
	public void setRadioButtonsVisible(boolean visible) {
		// Limited is selected before the buttons are hidden. Its item-listener effect enables the
		// part fields, so they cannot be stuck disabled behind an invisible button.
		if (!visible) {
			limitedDurationRadioButton.setSelected(true);
		}
		limitedDurationRadioButton.setVisible(visible);
		limitedDurationStrut.setVisible(visible);
		unlimitedDurationRadioButton.setVisible(visible);
		unlimitedDurationStrut.setVisible(visible);
	}

	
	public boolean isRadioButtonsVisible() {
		// Only the limited button is read. setRadioButtonsVisible always shows or hides both
		// buttons together.
		return limitedDurationRadioButton.isVisible();
	}

	

}
