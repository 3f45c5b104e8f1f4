/*
 * Wraps another Swing document and forwards every call to it, except that insertString first
 * checks the would-be full text against a regex. The candidate text is built from the current text
 * split at the insert offset. A failed full match beeps and drops the insertion, leaving the
 * wrapped document untouched. Removals go straight through without any check.
 */
package si.quasara.common.gui.document;

import java.awt.Toolkit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Segment;

public class RegexConstrainedWrappingDocument implements Document {

  private Document original;
  /**
   * Created once against the text present at construction and reset onto each candidate text;
   * stays null only if that first read failed.
   */
  private Matcher matcher;

  public RegexConstrainedWrappingDocument(Document original, String pattern) {
    this(original, Pattern.compile(pattern));
  }

  public RegexConstrainedWrappingDocument(Document original, Pattern pattern) {
    this.original = original;
    setPattern(pattern);
  }

  private void setPattern(Pattern pattern) {
    try {
      // Reads the wrapped document through getText, so original must be assigned before this runs;
      // the initial text is only the matcher's first input and is not validated.
      matcher = pattern.matcher(getText(0, getLength()));
    } catch (BadLocationException e) {
    }
  }

  public int getLength() {
    return original.getLength();
  }

  public void addDocumentListener(DocumentListener listener) {
    original.addDocumentListener(listener);
  }

  public void removeDocumentListener(DocumentListener listener) {
    original.removeDocumentListener(listener);
  }

  public void addUndoableEditListener(UndoableEditListener listener) {
    original.addUndoableEditListener(listener);
  }

  public void removeUndoableEditListener(UndoableEditListener listener) {
    original.removeUndoableEditListener(listener);
  }

  public Object getProperty(Object key) {
    return original.getProperty(key);
  }

  public void putProperty(Object key, Object value) {
    original.putProperty(key, value);
  }

  /**
   * Passed through without a pattern check, unlike insertString.
   */
  public void remove(int offs, int len) throws BadLocationException {
    original.remove(offs, len);
  }

  public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
    // Example: current text "12", offset 1, text "3" gives "1" + "3" + "2" = "132", the text the
    // document would hold after the insert.
    String newText = getText(0, offset) + text + getText(offset, getLength() - offset);
    // With no matcher every insertion is accepted.
    if (matcher != null) {
      matcher.reset(newText);
      // matches() requires the whole candidate text to fit the pattern, not just some substring of
      // it.
      if (!matcher.matches()) {
        Toolkit.getDefaultToolkit().beep();
        return;
      }
    }
    original.insertString(offset, text, attributes);
  }

  public String getText(int offset, int length) throws BadLocationException {
    return original.getText(offset, length);
  }

  public void getText(int offset, int length, Segment txt) throws BadLocationException {
    original.getText(offset, length, txt);
  }

  public Position getStartPosition() {
    return original.getStartPosition();
  }

  public Position getEndPosition() {
    return original.getEndPosition();
  }

  public Position createPosition(int offs) throws BadLocationException {
    return original.createPosition(offs);
  }

  public Element[] getRootElements() {
    return original.getRootElements();
  }

  public Element getDefaultRootElement() {
    return original.getDefaultRootElement();
  }

  public void render(Runnable r) {
    original.render(r);
  }
}
