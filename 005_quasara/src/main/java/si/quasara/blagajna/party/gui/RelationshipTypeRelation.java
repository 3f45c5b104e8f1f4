/*
 * Pairs a relationship type with a direction, so that each type gives two choices: client to
 * supplier and supplier to client. The flag decides which of the type's two names is shown as the
 * localized label. getInverse flips the direction. equals and hashCode compare both the type and
 * the flag, so a newly built instance matches an equal element already in a list model.
 */
package si.quasara.blagajna.party.gui;

import si.quasara.blagajna.party.data.common.PartyRelationshipType;
import si.quasara.common.i18n.Localized;

public class RelationshipTypeRelation implements Localized {
    private PartyRelationshipType type;
    private boolean isClientToSupplier;

    /**
     * The type is checked here because toString, toLocalizedString, equals and hashCode all
     * dereference it without a null check.
     */
    public RelationshipTypeRelation(PartyRelationshipType type, boolean isClientToSupplier) {
        if(type == null) {
            throw new NullPointerException("type should not be null!");
        }

        this.type = type;
        this.isClientToSupplier = isClientToSupplier;
    }

    public boolean isClientToSupplier() {
        return isClientToSupplier;
    }

    public void setClientToSupplier(boolean clientToSupplier) {
        isClientToSupplier = clientToSupplier;
    }

    public PartyRelationshipType getType() {
        return type;
    }

    public void setType(PartyRelationshipType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "RelationshipTypeRelation: " + type.getName() + " (" + (isClientToSupplier ? "client -> supplier" : "supplier -> client") + ": " + (isClientToSupplier ? type.getClientToSupplierName() : type.getSupplierToClientName()) + ")";
    }

    @Override
    public String toLocalizedString() {
        return isClientToSupplier ? type.getClientToSupplierName() : type.getSupplierToClientName();
    }

    /**
     * A new object is built on every call. Because equality is by value, the inverse of the
     * inverse equals the original: (T, true) becomes (T, false), which becomes (T, true) again.
     */
    public RelationshipTypeRelation getInverse() {
        return new RelationshipTypeRelation(getType(), !isClientToSupplier());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RelationshipTypeRelation that = (RelationshipTypeRelation)o;

        if (isClientToSupplier != that.isClientToSupplier) {
            return false;
        }
        return type.equals(that.type);
    }

    @Override
    public int hashCode() {
        // The hash is built from the type's hash h and the flag: 29h + 1 for client to supplier
        // and 29h for the other direction.
        int result = type.hashCode();
        result = 29*result + (isClientToSupplier ? 1 : 0);
        return result;
    }
}
