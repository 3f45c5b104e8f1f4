/*
 * Fiscalisation health states, each holding one icon name for Croatia and one for Slovenia. The
 * name used is chosen by whether the default party is in Slovenia. Both pending states share the
 * same error icon names.
 */
package si.quasara.fiscalisation;

import javax.swing.Icon;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.party.data.common.Party;

public enum FiscalisationStatus {
    OK("JIR-Check", "EOR-Check"), 
    INVOICES_PENDING("JIR-Error", "EOR-Error"),
    BACKGROUND_PROCESS_NOT_RUNNING_INVOICES_PENDING("JIR-Error", "EOR-Error");

    private String croIconName;
    private String sloIconName;

    private FiscalisationStatus(String croIconName, String sloIconName) {
        this.croIconName = croIconName;
        this.sloIconName = sloIconName;
    }

    public String getIconName() {
        if(Party.isDefaultPartyInSlovenia()) {
            return sloIconName;
        } else {
            return croIconName;
        }
    }
    
    public Icon getIcon(int size) {
        // Only INVOICES_PENDING under Slovenian settings gets an animated icon.
        // BACKGROUND_PROCESS_NOT_RUNNING_INVOICES_PENDING resolves to the same name but a static
        // icon.
        if(this == INVOICES_PENDING && Party.isDefaultPartyInSlovenia()) {
            return AdvantikConstants.getAnimatedIcon(getIconName(), size);
        } else {
            return AdvantikConstants.getIcon(getIconName(), size);
        }
    }
}
