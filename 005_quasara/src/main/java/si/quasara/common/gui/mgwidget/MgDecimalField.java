/*
 * Numeric text field holding a BigDecimal. The value is shown through a locale DecimalFormat, with
 * an optional unit suffix after a space, and is parsed back from the text with
 * MathExpressionEvaluator on each read. Typing '=' or a permanent focus loss re-parses and
 * reformats the text. A separately kept value lets the field return more fraction digits than it
 * displays while the text is unchanged. The caret is kept in front of the suffix.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.FieldValidationException;
import si.quasara.common.util.MathExpressionEvaluator;
import si.quasara.common.util.ObjectUtils;

public class MgDecimalField extends MgTextField {
    /**
     * Formats the displayed value and, with BigDecimal parsing enabled, drives the evaluator that
     * reads the text back.
     */
    private DecimalFormat numberFormat
            = (DecimalFormat) DecimalFormat.getNumberInstance();
    /**
     * Last value set through setValue0, possibly more precise than the text shows.
     */
    private BigDecimal value;
    
    /**
     * Starts equal to the display maximum, which leaves getValue's precision shortcut inactive
     * until one of the two is changed.
     */
    private int maxNumberOfStoredFractionDigits;
    
    private String[] possibleSuffixes;
    private String defaultSuffix;
    
    public MgDecimalField() {
        this(null, 0);
    }
    
    public MgDecimalField(BigDecimal value, int columns) {
        this(value, columns,
                NumberFormat.getNumberInstance().getMaximumFractionDigits());
    }
    
    public MgDecimalField(BigDecimal value, int columns, int maxNumberOfFractionDigits) {
        super("", columns);
        numberFormat.setMaximumFractionDigits(maxNumberOfFractionDigits);
        numberFormat.setParseBigDecimal(true);
        
        this.maxNumberOfStoredFractionDigits = maxNumberOfFractionDigits;

        setValue(value);
        
        // keep the cursor in front of the suffix
        addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                if (possibleSuffixes == null) {
                    return;
                }
            
                // Acts only on a bare caret; selections are left alone. Example: with text "12.5
                // kg" and suffix "kg", maxPosition is 7 - 2 - 1 = 4, so a caret at 6 moves back to
                // just after "12.5".
                if (e.getDot() == e.getMark()) {
                    int position = e.getDot();
                    for (String suffix : possibleSuffixes) {
                        if (suffix != null && !suffix.isEmpty()) {
                            String text = getText();
                            if (text.endsWith(suffix)) {
                                int maxPosition = text.length() - suffix.length() - (text.endsWith(" " + suffix) ? 1 : 0);
                                if (position > maxPosition) {
                                    getCaret().setDot(maxPosition);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        });
    }
    
    @Override
    public boolean isEntered() {
        return (getValue() != null);
    }
    
    public void setSuffix(String suffix) {
        setSuffix(new String[] { suffix }, suffix);
    }
    
    public String getDefaultSuffix() {
        return defaultSuffix;
    }
    
    public void setSuffix(String[] possibleSuffixes, String defaultSuffix) {
        // The current text must be stripped with the old suffixes before they are replaced, or the
        // old unit would remain in the text.
        String currentText = removeSuffix(getText());
        this.defaultSuffix = defaultSuffix;
        this.possibleSuffixes = possibleSuffixes;
        setText(addSuffix(currentText));
    }
    
    @Override
    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
        if (e.getID() == KeyEvent.KEY_TYPED && e.getKeyChar() == '=') {
            // The '=' key is consumed and never inserted, and a parse error propagates to the
            // caller.
            calculate(true);
            return true;
        }
        
        return super.processKeyBinding(ks, e, condition, pressed);
    }
    
    @Override
    protected void processFocusEvent(FocusEvent e) {
        super.processFocusEvent(e);
        
        if (e.getID() == FocusEvent.FOCUS_LOST && !e.isTemporary()) {
            // On permanent focus loss, parse errors are ignored and the typed text is left in
            // place.
            calculate(false);
        }
    }
    
    private void calculate(boolean throwException) {
        try {
            // Re-parses the text and writes it back in canonical form, refreshing the stored value
            // as well.
            setValue0(getValue());
        } catch (FieldValidationException ex) {
            if (throwException) {
                throw ex;
            }
        }
    }
    
    public void setValue(BigDecimal value) {
        try {
            BigDecimal currentValue = getValue();
            // Unchanged values are skipped so the text is not rewritten. Unparsable text counts as
            // different, so the new value is always applied.
            if (ObjectUtils.equalOrBothNull(currentValue, value)) {
                return;
            }
        } catch (FieldValidationException ex) {
            // ignore, we need to set the value even if field cannot be parsed
        }
        
        setValue0(value);
    }
    
    private void setValue0(BigDecimal value) {
        this.value = value;
        // A null value shows an empty number followed by the suffix, if one is set.
        setText(addSuffix(value == null ? "" : numberFormat.format(value)));
    }
    
    private String addSuffix(String value) {
        return (defaultSuffix == null || defaultSuffix.isEmpty()) ? value : value + " " + defaultSuffix;
    }
    
    private String removeSuffix(String value) {
        if (value == null) {
            return null;
        }
        if (possibleSuffixes != null) {
            for (String suffix : possibleSuffixes) {
                if (suffix != null && value.endsWith(suffix)) {
                    // The first suffix that matches is removed and the rest trimmed, which also
                    // drops the separating space.
                    return value.substring(0, value.length() - suffix.length()).trim();
                }
            }
        }
        return value;
    }
    
    public BigDecimal getValue() {
        try {
            String text = removeSuffix(getText());
            
            // keep the more precise stored value while the displayed text is unchanged
            if ((value != null)
                    && (maxNumberOfStoredFractionDigits != numberFormat.getMaximumFractionDigits())
                    && numberFormat.format(value).equals(text)) {
                return value; 
            }
            
            MathExpressionEvaluator evaluator
                    = new MathExpressionEvaluator(text, numberFormat);
            return evaluator.getValue();
        } catch (Exception ex) {
            // Any parse or evaluation failure becomes a FieldValidationException with a localized
            // message.
            throw new FieldValidationException(
                    I18n.i18n("MgDecimalField.InvalidNumberException", // NOI18N
                            "Please enter a valid value"), this);
        }
    }
    
    public void setMinNumberOfFractionDigits(int minNumber) {
        numberFormat.setMinimumFractionDigits(minNumber);
    }
    
    public int getMinNumberOfFractionDigits() {
        return numberFormat.getMinimumFractionDigits();
    }
    
    public void setMaxNumberOfFractionDigits(int maxNumber) {
        numberFormat.setMaximumFractionDigits(maxNumber);
    }
    
    public int getMaxNumberOfFractionDigits() {
        return numberFormat.getMaximumFractionDigits();
    }
    
    public int getMaxNumberOfStoredFractionDigits() {
        return maxNumberOfStoredFractionDigits;
    }

    public void setMaxNumberOfStoredFractionDigits(int maxNumberOfStoredFractionDigits) {
        this.maxNumberOfStoredFractionDigits = maxNumberOfStoredFractionDigits;
    }    
    
    // Form
    
    @Override
    public JComponent getFieldComponent() {
        return this;
    }
    
    @Override
    public void setData(Object data) {
        if (data == UNDEFINED) {
            setValue(null);
        } else {
            setValue((BigDecimal) data);
        }
    }
    
    @Override
    public Object getData() {
        return getValue();
    }
    
    // NewBoundComponent
    
    @Override
    public void setBoundPropertyValue(Object propertyValue) {
        setValue((BigDecimal) propertyValue);
    }
    
    @Override
    public Object getBoundPropertyValue() {
        return getValue();
    }
    
    @Override
    public boolean isModified(Object originalPropertyValue) {
        if (getValue() == null) {
            // compareTo ignores scale, so 1.0 and 1.00 count as unmodified.
            return originalPropertyValue != null;
        } else {
            return originalPropertyValue == null
                    || getValue().compareTo((BigDecimal) originalPropertyValue) != 0;
        }
    }
}
