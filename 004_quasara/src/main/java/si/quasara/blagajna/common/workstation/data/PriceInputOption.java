/*
 * Localized price-entry modes in which GROSS_AND_NET counts as both: containsGross is true for
 * GROSS and GROSS_AND_NET, and containsNet for NET and GROSS_AND_NET.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum PriceInputOption implements Localized {
    GROSS, NET, GROSS_AND_NET;

    @Override
    public String toLocalizedString() {
        return I18n.i18n(PriceInputOption.class.getSimpleName() + "." + name());
    }

    public boolean containsGross(){
        return this == GROSS || this == GROSS_AND_NET;
    }

    public boolean containsNet(){
        return this == NET || this == GROSS_AND_NET;
    }

}
