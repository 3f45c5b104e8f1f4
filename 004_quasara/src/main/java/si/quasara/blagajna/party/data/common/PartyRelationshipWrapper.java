/*
 * Presents a stored PartyRelationship as a directional left/right view, so one relationship can be
 * shown from either party's side. The leftIsClient flag, set by the two-argument constructor,
 * decides whether the left side is the client or the supplier. Each overridden setter writes
 * through to the wrapped relationship on the mapped side, then updates the inherited view fields.
 * A wrapper made with the no-arg constructor has no relationship: its setters change only the
 * view, save creates one through the inherited createPartyRelationship, and update and delete
 * throw. compareTo orders wrappers for display.
 */
package si.quasara.blagajna.party.data.common;

import org.hibernate.Session;

import si.quasara.common.data.Deletable;
import si.quasara.common.data.SavableAndUpdatable;
import si.quasara.common.hibernate.HibernateUtils;

public class PartyRelationshipWrapper extends AbstractPartyRelationship implements SavableAndUpdatable, Deletable, Comparable<PartyRelationshipWrapper> {

	private PartyRelationship partyRelationship;

	public PartyRelationshipWrapper() {
	}

	/**
	 * The view is filled through the super setters, not the overrides, so populating it does not
	 * write the same values back into the relationship. Example: with leftIsClient true, the
	 * client becomes the left party and the client-to-supplier description becomes the
	 * left-to-right text.
	 */
	public PartyRelationshipWrapper(PartyRelationship partyRelationship, boolean leftIsClient) {
		if (partyRelationship == null) {
			throw new NullPointerException("partyRelationship should not be null!");
		}
		this.partyRelationship = partyRelationship;
		this.leftIsClient = leftIsClient;

		if (leftIsClient) {
			super.setLeftParty(partyRelationship.getClientParty());
			super.setLeftToRightDescription(partyRelationship.getClientToSupplierDescription());
			super.setRightParty(partyRelationship.getSupplierParty());
			super.setRightToLeftDescription(partyRelationship.getSupplierToClientDescription());
		}
		else {
			super.setLeftParty(partyRelationship.getSupplierParty());
			super.setLeftToRightDescription(partyRelationship.getSupplierToClientDescription());
			super.setRightParty(partyRelationship.getClientParty());
			super.setRightToLeftDescription(partyRelationship.getClientToSupplierDescription());
		}
		super.setType(partyRelationship.getType());
		super.setActive(partyRelationship.isActive());
		super.setLastModifiedBy(partyRelationship.getLastModifiedBy());
		super.setLastModifiedTimestamp(partyRelationship.getLastModifiedTimestamp());
	}

	@Override
	public void setType(PartyRelationshipType type) {
		if (partyRelationship != null) {
			partyRelationship.setType(type);
		}
		super.setType(type);
	}

	@Override
	public void setActive(boolean active) {
		if (partyRelationship != null) {
			partyRelationship.setActive(active);
		}
		super.setActive(active);
	}

	@Override
	public void setLeftParty(Party leftParty) {
		if (partyRelationship != null) {
			if (leftIsClient) {
				partyRelationship.setClientParty(leftParty);
			}
			else {
				partyRelationship.setSupplierParty(leftParty);
			}
		}
		super.setLeftParty(leftParty);
	}

	@Override
	public void setRightParty(Party rightParty) {
		if (partyRelationship != null) {
			if (leftIsClient) {
				partyRelationship.setSupplierParty(rightParty);
			}
			else {
				partyRelationship.setClientParty(rightParty);
			}
		}
		super.setRightParty(rightParty);
	}

	@Override
	public void setLeftToRightDescription(String description) {
		if (partyRelationship != null) {
			if (leftIsClient) {
				partyRelationship.setClientToSupplierDescription(description);
			}
			else {
				partyRelationship.setSupplierToClientDescription(description);
			}
		}
		super.setLeftToRightDescription(description);
	}

	@Override
	public void setRightToLeftDescription(String description) {
		if (partyRelationship != null) {
			if (leftIsClient) {
				partyRelationship.setSupplierToClientDescription(description);
			}
			else {
				partyRelationship.setClientToSupplierDescription(description);
			}
		}
		super.setRightToLeftDescription(description);
	}

	public PartyRelationship getPartyRelationship() {
		return partyRelationship;
	}

	/**
	 * The relationship created on the first save is kept, so later saves, updates and deletes act
	 * on that same object.
	 */
	public void save(Session session) {
		if (partyRelationship == null) {
			partyRelationship = createPartyRelationship(session);
		}
		partyRelationship.save(session);
	}

	public void update(Session session) {
		if (partyRelationship == null) {
			throw new NullPointerException("partyRelationship should not be null!");
		}
		// Only a relationship that HibernateUtils reports as persistent is saved; otherwise the
		// call does nothing.
		if (HibernateUtils.isPersistent(partyRelationship)) {
			partyRelationship.save(session);
		}
	}

	public void delete(Session session) {
		if (partyRelationship == null) {
			throw new NullPointerException("partyRelationship should not be null!");
		}
		partyRelationship.delete(session);
	}

	@Override
	public int compareTo(PartyRelationshipWrapper o) {
		int compare = Integer.valueOf(isActive() ? 0 : 1)
				.compareTo(Integer.valueOf(o.isActive() ? 0 : 1));
		if (compare != 0) {
			return compare;
		}
		compare = getFullLeftToRightDescription().compareTo(o.getFullLeftToRightDescription());
		if (compare != 0) {
			return compare;
		}
		return getRightParty().getName().compareTo(o.getRightParty().getName());
	}

	/**
	 * Example: type name "Member" with description "board" gives "Member (board)". A null or empty
	 * description gives the type name alone, and a null type gives " (board)".
	 */
	public String getFullLeftToRightDescription() {
		String description = getLeftToRightDescription();
		String type = getType() == null ? "" : getLeftToRightTypeName();
		return type + (description == null || "".equals(description) ? "" : " (" + description + ")");
	}

	/**
	 * Does nothing for a wrapper without a relationship, because the modification fields are
	 * updated on the wrapped entity.
	 */
	public void updateLastModifiedFields() {
		if (partyRelationship != null) {
			partyRelationship.updateLastModified();
		}
	}
}
