/*
 * Party lookup field restricted to persons by PERSONS_ONLY filter.
 */
package si.quasara.blagajna.order.gui.selectors;

import si.quasara.blagajna.party.PartyFilter;

public class JPersonField extends JPartyField {
    public JPersonField() {
        super(PartyFilter.PERSONS_ONLY);
    }
}
