/*
 * Supplies i18n keys for the e-document button text and its info message.
 */
package si.quasara.blagajna.order.gui.edit;

public interface EDocumentButtonTextProvider
{
	String getTextI18nKey(boolean selectedEDocumentWarningEnabled);
	String getInfoMessageI18nKey();
}
