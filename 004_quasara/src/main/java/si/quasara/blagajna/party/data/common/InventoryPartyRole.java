/*
 * Gives a party role its own inventory, which is created together with the role and named after
 * the party.
 */
package si.quasara.blagajna.party.data.common;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Cascade;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryType;

@Entity
public class InventoryPartyRole extends PartyRole {

    /**
     * Loaded lazily; the cascades save or update the inventory whenever the role is saved, so the
     * new inventory needs no separate save.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = {
        CascadeType.PERSIST,
        CascadeType.MERGE,
        CascadeType.REFRESH
    })
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    protected Inventory inventory;

    protected InventoryPartyRole() {
        // hibernate!
    }

    public InventoryPartyRole(PartyRoleType type, Party party, InventoryType inventoryType) {
        super(type, party);
        // The party must be non-null here, because its name is read at construction.
        this.inventory = new Inventory(party.getName(), inventoryType, null);
        inventory.setName(party.getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

}
