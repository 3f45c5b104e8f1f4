/*
 * Picks an invoice number formatter from the installation's settings. A Slovenian default party
 * wins over the Austrian fiscalisation module, and when neither applies the result is null.
 */
package si.quasara.blagajna.fiscalistion;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.fiscalistion.aut.AustrianInvoiceNumberFormatter;
import si.quasara.blagajna.fiscalistion.slo.SlovenianInvoiceNumberFormatter;
import si.quasara.blagajna.order.gui.DocumentNumberFormatter;
import si.quasara.blagajna.party.data.common.Party;

/**
 * Invoice number formatter provider
 */
public class InvoiceNumberFormatterProvider {

    public static DocumentNumberFormatter getFormatter() {
        // Slovenian formatter takes precedence over the Austrian one
        if (Party.isDefaultPartyInSlovenia()) {
            return new SlovenianInvoiceNumberFormatter();
        }
        // Only reached when the default party is not in Slovenia.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
            return new AustrianInvoiceNumberFormatter();
        }

        // Reached when there is no Slovenian default party and the Austrian module is off, so
        // callers must handle null.
        return null;
    }
}
