/*
 * A panel that pairs a right-aligned decimal input with a unit label on its right. Nearly every
 * input, binding, validation, editing and focus call is passed on to the decimal field, so the
 * panel behaves as one bound input. The label holds three spaces whenever no unit is given, so it
 * keeps some width and the layout does not jump when a unit appears.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.BorderLayout;
import java.math.BigDecimal;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.Document;

import si.quasara.blagajna.common.Application;
import si.quasara.common.gui.widget.MgInputField;
import si.quasara.common.gui.widget.NewBoundComponent;

public class MgAmountAndUnitField extends JPanel implements MgInputField, NewBoundComponent, Resettable {

	private MgDecimalField amountField;
	private MgLabel unitLabel;

	/**
	 * Constructor
	 */
	public MgAmountAndUnitField() {
		// The 5 pixel horizontal gap separates the amount from the unit label.
		setLayout(new BorderLayout(5, 0));
		amountField = new MgDecimalField();
		amountField.setHorizontalAlignment(SwingConstants.RIGHT);
		add(amountField, BorderLayout.CENTER);
		unitLabel = new MgLabel("   ");
		add(unitLabel, BorderLayout.EAST);
    // When Application reports that it is not running, a sample unit text is shown so the label
    // has something visible to render.
    if (!Application.isRunning())
      setUnit("unit");
	}

	/**
	 * Nastavi enoto
	 * 
	 * @param unit
	 */
	public void setUnit(String unit) {
		// A null or empty unit falls back to the same three-space placeholder the constructor
		// uses.
		unitLabel.setText(unit != null && !unit.isEmpty() ? unit : "   ");
	}

	/**
	 * Resetting clears both the amount and the unit, so the caller must set the unit again after
	 * reuse.
	 */
	public void reset() {
		amountField.reset();
		setUnit(null);
	}

	public boolean isRequired() {
		return amountField.isRequired();
	}

	public void setRequired(boolean required) {
		amountField.setRequired(required);
	}

	public boolean isShowingError() {
		return amountField.isShowingError();
	}

	public void setShowingError(boolean showingError) {
		amountField.setShowingError(showingError);
	}

	public String getBoundProperty() {
		return amountField.getBoundProperty();
	}

	public void setBoundProperty(String boundProperty) {
		amountField.setBoundProperty(boundProperty);
	}

	public void setBoundPropertyValue(Object value) {
		amountField.setBoundPropertyValue(value);
	}

	public Object getBoundPropertyValue() {
		return amountField.getBoundPropertyValue();
	}

	public boolean isModified(Object value) {
		return amountField.isModified(value);
	}

	public BigDecimal getValue() {
		return amountField.getValue();
	}

	public void setValue(BigDecimal value) {
		amountField.setValue(value);
	}

	public boolean isEntered() {
		return amountField.isEntered();
	}

	public void setEditable(boolean b) {
		amountField.setEditable(b);
	}

	public boolean isEditable() {
		return amountField.isEditable();
	}

	/**
	 * Only the amount field's enabled state changes; the panel's own flag is left as it was, and
	 * isEnabled reports the field's state instead.
	 */
	public void setEnabled(boolean enabled) {
		amountField.setEnabled(enabled);
	}

	public boolean isEnabled() {
		return amountField.isEnabled();
	}

	public void setColumns(int columns) {
		amountField.setColumns(columns);
	}

	public int getColumns() {
		return amountField.getColumns();
	}

	public void setMaxNumberOfFractionDigits(int maxNumber) {
		amountField.setMaxNumberOfFractionDigits(maxNumber);
	}

	public int getMaxNumberOfFractionDigits() {
		return amountField.getMaxNumberOfFractionDigits();
	}

	public Document getDocument() {
		return amountField.getDocument();
	}

	public void setMaxLength(int maxLength) {
		amountField.setMaxLength(maxLength);
	}

	public int getMaxLength() {
		return amountField.getMaxLength();
	}

	/**
	 * Fires a "visible" property change with the old and new values after the super call; property
	 * change support skips the event when both values are equal.
	 */
	public void setVisible(boolean visible) {
		boolean oldValue = isVisible();
		super.setVisible(visible);
		firePropertyChange("visible", oldValue, visible);
	}
	
	/**
	 * Focus goes to the editable amount field rather than to the panel.
	 */
	public boolean requestFocusInWindow() {
		return amountField.requestFocusInWindow();
	}
}
