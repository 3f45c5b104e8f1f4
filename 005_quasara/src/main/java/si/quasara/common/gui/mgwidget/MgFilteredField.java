package si.quasara.common.gui.mgwidget;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Polje za vnos besedila, ki poleg samega vnosa besedila na nek način filtrira
 * vnešene znake.
 */
public class MgFilteredField extends MgTextField implements Resettable, BoundComponent {

  private String defaultValue;

  public MgFilteredField() {
    // Privzeta izvedba MgFilteredField zavrne vse, razen števk
    this("0-9");
  }

  public MgFilteredField(String characterClass) {
    this(characterClass, "");
  }

  public MgFilteredField(String characterClass, String value) {
    this(characterClass, value, 10);
  }

  public MgFilteredField(String characterClass, String value, int columns) {
    this(characterClass, value, columns, 0);
  }

  /**
   * Konstruktor, ki sprejme znake, ki se smejo vnesti v tekstovno polje.
   * characterClass je vsebina razreda znakov regularnega izraza (brez oglatih
   * oklepajev); vsi znaki izven tega razreda se ob vnosu odstranijo.
   * Če naj se sprejmejo samo števke in pika, je characterClass "0-9.".
   */
  public MgFilteredField(String characterClass, String value, int columns, int maxLength) {
    super("", columns);
    // The filtering document goes in before setText, so the initial value is filtered too.
    setDocument(new FilteredDocument(characterClass));
    setMaxLength(maxLength);
    setText(value);
  }

  public void changeFilter(String characterClass) {
    // The old text is discarded, not filtered again under the new class.
    setText("");
    setDocument(new FilteredDocument(characterClass));
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public void reset() {
    setText(defaultValue);
  }

  private static class FilteredDocument extends MgDocument {
    Pattern pattern;

    public FilteredDocument(String characterClass) {
      super(0);
      if (characterClass != null && characterClass.length() > 0) {
        // Negated class: every character outside the allowed set matches and is removed, e.g.
        // "0-9." turns "1,5a" into "15". characterClass is inserted unescaped, so regex
        // metacharacters such as ']' or '\' must be escaped by the caller.
        pattern = Pattern.compile("[^" + characterClass + "]");
      } else {
        // A null or empty class turns filtering off.
        pattern = null;
      }
    }

    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
      if (pattern != null) {
        Matcher matcher = pattern.matcher(text);
        text = matcher.replaceAll("");
      }
      // Input that is filtered away completely inserts nothing.
      if (text.length() > 0) {
        super.insertString(offset, text, attributes);
      }
    }
  }
}
