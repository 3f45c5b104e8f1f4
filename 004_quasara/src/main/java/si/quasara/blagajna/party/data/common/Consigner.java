/*
 * Hibernate entity for a party's consigner role; unlike the consignee role, it carries no
 * inventory type.
 */
package si.quasara.blagajna.party.data.common;

import javax.persistence.Entity;

import si.quasara.blagajna.party.PartyRoleTypeManager;

@Entity
public class Consigner extends PartyRole {
	
	protected Consigner() { // for Hibernate
	}
	
	public Consigner(Party party) {
		super(PartyRoleTypeManager.getPartyRoleType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CONSIGNER), party);
	}

}
