/*
 * Hibernate entity for a party's consignee role, which also ties the role to the at-consignee
 * inventory type.
 */
package si.quasara.blagajna.party.data.common;

import javax.persistence.Entity;

import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.party.PartyRoleTypeManager;

@Entity
public class Consignee extends InventoryPartyRole {
	
	protected Consignee() { // for Hibernate
	}
	
	/**
	 * The role type is looked up by its hardcoded kind rather than passed in by the caller.
	 */
	public Consignee(Party party) {
		super(PartyRoleTypeManager.getPartyRoleType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CONSIGNEE), party, InventoryType.AT_CONSIGNEE);
	}

}
