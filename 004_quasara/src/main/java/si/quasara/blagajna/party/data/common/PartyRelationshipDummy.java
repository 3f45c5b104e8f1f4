/*
 * A relationship wrapper that can be updated but never saved: save throws
 * UnsupportedOperationException and update does nothing.
 */
package si.quasara.blagajna.party.data.common;

import org.hibernate.Session;

import si.quasara.common.data.SavableAndUpdatable;

public class PartyRelationshipDummy extends PartyRelationshipWrapper implements SavableAndUpdatable {
	
	/** 
	 * A dummy is never persisted.
	 */
	@Override
	public void save(Session session) {
		throw new UnsupportedOperationException("Save should not be called on PartyRelationshipDummy!");
	}
	
	/**
	 * A no-op, so callers may update a dummy like any other relationship.
	 */
	@Override
	public void update(Session session) {
		/* Intentionally not implemented */
	}
	
}
