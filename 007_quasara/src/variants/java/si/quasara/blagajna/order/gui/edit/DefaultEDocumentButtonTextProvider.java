/*
 * Maps the e-document enabled flag to one of two i18n keys for the button label, and gives one key
 * for the disabled message.
 */
package si.quasara.blagajna.order.gui.edit;

public class DefaultEDocumentButtonTextProvider implements EDocumentButtonTextProvider {

    public String getText(boolean isEDocumentEnabled) {
        return isEDocumentEnabled ? "MultiDocumentEventForm.EInvoiceButton" : "MultiDocumentEventForm.EInvoiceDisabledButton";
    }

    public String getInfoMessage() {
        return "MultiDocumentEventForm.EInvoiceDisabled.Text";
    }
}
