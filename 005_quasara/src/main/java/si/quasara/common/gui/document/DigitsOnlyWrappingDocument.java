/*
 * Wraps a Swing document so that any insertion leaving a non-digit in its text is rejected.
 */
package si.quasara.common.gui.document;

import javax.swing.text.Document;

public class DigitsOnlyWrappingDocument extends RegexConstrainedWrappingDocument {

  public DigitsOnlyWrappingDocument(Document original) {
    super(original, "\\d*");
  }
}
