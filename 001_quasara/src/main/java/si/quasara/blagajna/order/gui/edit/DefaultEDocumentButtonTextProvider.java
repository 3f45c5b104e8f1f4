/*
 * Supplies fixed i18n keys for the eDocument button: its label when enabled, a separate label when
 * disabled, and the info message shown on a disabled click.
 */
package si.quasara.blagajna.order.gui.edit;

public class DefaultEDocumentButtonTextProvider implements EDocumentButtonTextProvider {

	@Override
	public String getTextI18nKey(boolean isEnabled) {
		return isEnabled ? getDocumentTextI18nKey() : "MultiDocumentEventForm.EInvoiceDisabledButton";
	}

	@Override
	public String getInfoMessageI18nKey() {
		return "MultiDocumentEventForm.EInvoiceDisabled.Text";
	}

	public String getDocumentTextI18nKey() {
		return "MultiDocumentEventForm.EInvoiceButton";
	}
}
