/*
 * Converts in both directions between document number text and DocumentNumber objects.
 */
package si.quasara.blagajna.order.gui;

public interface DocumentNumberFormat {
    DocumentNumber parse(String number);
    String format(DocumentNumber number);
}
