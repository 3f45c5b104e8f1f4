package si.quasara.blagajna.party.register;

import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.registry.PartyRegisterData;

/**
 * Result of comparison between data in system for organization and data in parties register
 */
public abstract class MatchResult<T> {

    private T oldValue;
    
    private T newValue;
    
    private Organization organization;
    
    private PartyRegisterData partyRegisterData;

    public MatchResult(Organization organization, PartyRegisterData partyRegisterData) {
        this.organization = organization;
        this.partyRegisterData = partyRegisterData;
    }

    /**
     * Stores both sides of a difference. The address form shows a null old value as having no
     * existing address.
     */
    public void setValueDifferent(T oldValue, T newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
    
    public T getOldValue() {
        return oldValue;
    }

    public T getNewValue() {
        return newValue;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public PartyRegisterData getPartyRegisterData() {
        return partyRegisterData;
    }
    
    /**
     * True as soon as either side is non-null. If setValueDifferent was never called, or was given
     * two nulls, this reports no difference.
     */
    public boolean hasDifference() {
        return newValue != null || oldValue != null;
    }
    
    /**
     * @return Does this differences represent only a minor change between old and new value that can
     * be handled automatically without user interaction
     */
    public abstract boolean isMinorDifference();
}
