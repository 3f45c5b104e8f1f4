/*
 * A persistent party role that ties a party to reverse-type inventory, taking its role type from
 * the role-type manager under the reverse-recipient key.
 */
package si.quasara.blagajna.party.data.common;

import static si.quasara.blagajna.party.data.common.HardcodedPartyRoleType.HardcodedPartyRoleTypeType.REVERSE_RECIPIENT;

import javax.persistence.Entity;

import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.party.PartyRoleTypeManager;

@Entity
public class ReverseRecipient extends InventoryPartyRole {

    protected ReverseRecipient() {}

    public ReverseRecipient(Party party) {
        super(PartyRoleTypeManager.getPartyRoleType(REVERSE_RECIPIENT), party, InventoryType.REVERSE);
    }

}
