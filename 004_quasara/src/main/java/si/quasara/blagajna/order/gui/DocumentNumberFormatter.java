/*
 * Optional display formatter that a DocumentNumber consults before falling back to its stored
 * text.
 */
package si.quasara.blagajna.order.gui;

public interface DocumentNumberFormatter {
    boolean isFormatPossible(DocumentNumber number);
    String format(DocumentNumber number);
}
