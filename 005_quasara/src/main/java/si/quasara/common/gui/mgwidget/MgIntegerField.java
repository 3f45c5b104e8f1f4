/*
 * Text field for whole numbers whose text may be an arithmetic expression. getValue evaluates the
 * text with MathExpressionEvaluator using the locale's number format, then requires an exact int.
 * Typing '=' or losing focus for good runs calculate, which replaces the text with the evaluated
 * result. After '=', a FieldValidationException is thrown on; after focus loss, it is ignored. The
 * binding and data methods convert between the text and Integer, and empty text means null.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.FieldValidationException;
import si.quasara.common.util.MathExpressionEvaluator;
import si.quasara.common.util.ObjectUtils;

/**
 * Polje za vnos celih števil.
 */
public class MgIntegerField extends MgTextField implements Resettable, BoundComponent {

  private Integer defaultValue;
  /**
   * The default-locale number instance makes the decimal and grouping separators follow system
   * settings.
   */
  private DecimalFormat numberFormat = (DecimalFormat) DecimalFormat.getNumberInstance(); // Uporaba sistemsko pripravljenega vnosnega formata.

  public MgIntegerField() {
    this(null, 10);
  }

  public MgIntegerField(Integer value, int columns) {
    super("", columns);
    // Parsing to BigDecimal keeps the value exact, so intValueExact in getValue can reject
    // fractions and out-of-range values.
    numberFormat.setParseBigDecimal(true);
    setDefaultValue(value);
    setValue(value);
  }

  @Override
  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
    // The '=' key is used up here and never reaches the text; it only starts evaluation.
    if (e.getID() == KeyEvent.KEY_TYPED && e.getKeyChar() == '=') {
      calculate(true);
      return true;
    } else {
      return super.processKeyBinding(ks, e, condition, pressed);
    }
  }

  @Override
  protected void processFocusEvent(FocusEvent e) {
    super.processFocusEvent(e);
    // Temporary focus loss is skipped, so moving briefly to a popup does not rewrite the text.
    if (e.getID() == FocusEvent.FOCUS_LOST && !e.isTemporary()) {
      calculate(false);
    }
  }

  private void calculate(boolean throwException) {
    try {
      // Evaluates and writes back the result: "2*3" becomes "6", and empty text gives null and
      // stays empty.
      setValue(getValue());
    } catch (FieldValidationException ex) {
      if (throwException) {
        throw ex;
      }
    }
  }

  public Integer getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(Integer defaultValue) {
    this.defaultValue = defaultValue;
  }

  @Override
  public void reset() {
    setValue(defaultValue);
  }

  public void setValue(Integer value) {
    setText(value == null ? "" : String.valueOf(value));
  }

  public Integer getValue() {
    BigDecimal value;
    try {
      MathExpressionEvaluator evaluator = new MathExpressionEvaluator(getText(), numberFormat);
      value = evaluator.getValue();
    } catch (Exception e) {
      e.printStackTrace();
      throw new FieldValidationException(I18n.i18n("MgIntegerField.InvalidNumberException", "Please enter a valid value"), this);
    }
    try {
      // intValueExact throws for "2.5" or for a result above Integer.MAX_VALUE, and both produce
      // the not-an-integer message.
      return value == null ? null : value.intValueExact();  // Poskusi vrniti celo število
    } catch (ArithmeticException e) {
      throw new FieldValidationException(I18n.i18n("MgIntegerField.NumberIsNotAnIntegerException", "The number you entered is not an integer."), this);
    }
  }

  @Override
  public JComponent getFieldComponent() {
    return this;
  }

  @Override
  public void setData(Object data) {
    if (data == UNDEFINED) {
      setValue(null);
    } else {
      setValue((Integer) data);
    }
  }

  @Override
  public void setBoundPropertyValue(Object value) {
    setValue((Integer) value);
  }

  @Override
  public Object getBoundPropertyValue() {
    // An empty field is bound as 0, not null; the text is evaluated twice here.
    return getValue() == null ? 0 : getValue();
  }

  @Override
  public boolean isModified(Object value) {
    // When the reference is null, any entered text counts as a change; otherwise the evaluated
    // value is compared with it.
    return value == null ? isEntered() : ObjectUtils.isDifferent(value, getValue());
  }

  @Override
  public Object getData() {
    return getValue();
  }
}
