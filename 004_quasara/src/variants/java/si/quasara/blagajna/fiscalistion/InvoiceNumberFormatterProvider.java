/*
 * Picks the invoice number formatter by checking, in order, for a Slovenian default party, an
 * enabled Austrian fiscalisation module and a Croatian default party. The first match wins, so a
 * Slovenian party takes precedence over the Austrian module. Returns null when none applies, which
 * callers must handle.
 */
package si.quasara.blagajna.fiscalistion;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.fiscalistion.aut.AustrianInvoiceNumberFormatter;
import si.quasara.blagajna.fiscalistion.cro.CroatianInvoiceNumberFormatter;
import si.quasara.blagajna.fiscalistion.slo.SlovenianInvoiceNumberFormatter;
import si.quasara.blagajna.order.gui.DocumentNumberFormatter;
import si.quasara.blagajna.party.data.common.Party;

public class InvoiceNumberFormatterProvider {

    public static DocumentNumberFormatter getFormatter() {
        if (Party.isDefaultPartyInSlovenia())
            return new SlovenianInvoiceNumberFormatter();

        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT))
            return new AustrianInvoiceNumberFormatter();

        if (Party.isDefaultPartyInCroatia())
            return new CroatianInvoiceNumberFormatter();

        return null;
    }

}
