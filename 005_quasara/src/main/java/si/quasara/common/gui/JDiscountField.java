/*
 * Percentage field whose value is read and written as a Discount, with null meaning no discount. A
 * validation failure from the percentage value is rethrown as InvalidDiscountException, so
 * getDiscount, getBoundPropertyValue, isModified and getData all report one exception type. Caret
 * moves are clamped so the caret never goes into the trailing " %" suffix.
 */
package si.quasara.common.gui;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.InvalidDiscountException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.mgwidget.JPercentageField;
import si.quasara.common.gui.mgwidget.Resettable;
import si.quasara.common.gui.widget.NewBoundComponent;
import si.quasara.common.util.ObjectUtils;

public class JDiscountField extends JPercentageField implements Resettable, NewBoundComponent {

	/**
	 * Length of the suffix shown after the number. It sets how far the caret may go.
	 */
	private static final int SUFFIX_LENGTH = " %".length();
	
	
	public JDiscountField() {
		setColumns(4);
	}

	public void reset() {
		setDiscount(null);
	}

	public Discount getDiscount() throws InvalidDiscountException {
        try {
			BigDecimal value = getValue();
			// An empty field gives null, not a zero discount.
			return value == null ? null : new Discount(value);
		}
		catch (FieldValidationException e) {
			throw new InvalidDiscountException(e.getLocalizedMessage());
		}
	}

	
	public void setDiscount(Discount discount) {
		setValue(discount == null ? null : discount.getPercentage());
	}

	
	@Override
	public void setCaretPosition(int position) {
		super.setCaretPosition(Math.min(position, getMaxCaretPosition()));
	}

	
	/**
	 * Example: the text "12 %" has length 4, so the caret may go up to 2, just after the digits.
	 * Text shorter than the suffix gives 0.
	 */
	private int getMaxCaretPosition() {
		return Math.max(0, getText().length()- SUFFIX_LENGTH);
	}

	@Override
	public void moveCaretPosition(int pos) {
		// Selection by dragging or shift is clamped the same way, so a selection cannot reach into
		// the suffix.
		super.moveCaretPosition(Math.min(pos, getMaxCaretPosition()));
	}


	@Override
	public Discount getBoundPropertyValue() {
		return getDiscount();
	}

	@Override
	public void setBoundPropertyValue(Object discount) {
		setDiscount((Discount) discount);
	}

	@Override
	public boolean isModified(Object discount) {
		return ObjectUtils.isDifferent(discount, getDiscount());
	}


	@Override
	public void setData(Object data) {
		// The UNDEFINED marker clears the field instead of being cast to Discount.
		if( data == UNDEFINED ) {
			setDiscount(null);
		} else {		
			setDiscount((Discount) data);
		}
	}		
	@Override
	public Object getData() {
		return getDiscount();
	}


}
