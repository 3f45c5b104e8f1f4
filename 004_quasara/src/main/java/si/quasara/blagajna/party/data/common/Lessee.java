/*
 * Builds the lessee role: it looks up the LESSEE role type through PartyRoleTypeManager and gives
 * the party an inventory of type REVERSE.
 */
package si.quasara.blagajna.party.data.common;

import javax.persistence.Entity;

import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.party.PartyRoleTypeManager;

@Entity
public class Lessee extends InventoryPartyRole {

    protected Lessee() {
        // hibernate!
    }

    public Lessee(Party party) {
        super(PartyRoleTypeManager.getPartyRoleType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.LESSEE),
                party,
                InventoryType.REVERSE);
    }

}
