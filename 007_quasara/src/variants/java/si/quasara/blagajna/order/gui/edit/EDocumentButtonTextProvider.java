/*
 * Supplies button text, chosen by invoice kind, and an info message.
 */
package si.quasara.blagajna.order.gui.edit;

public interface EDocumentButtonTextProvider {

    String getText(boolean isRegularInvoice);

    String getInfoMessage();
}
