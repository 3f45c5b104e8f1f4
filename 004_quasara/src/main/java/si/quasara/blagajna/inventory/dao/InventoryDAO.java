/*
 * Hibernate data access for inventories, built on NamedEntityDAO. It offers a total count and list
 * queries filtered by inventory type, organization unit, or both, each starting from the
 * superclass's ordered criteria.
 */
package si.quasara.blagajna.inventory.dao;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.dao.NamedEntityDAO;

public class InventoryDAO extends NamedEntityDAO<Inventory, Long> {
    
    private InventoryDAO(Session session) {
        super(Inventory.class, session);
    }
    
    /**
     * Each call returns a new DAO bound to the given session, since the constructor is private.
     */
    public static InventoryDAO getInstance(Session session) {
        return new InventoryDAO(session);
    }

    public int countAll() {
        // An empty criterion array applies no restriction, so every inventory is counted.
        return countByCriteria(new Criterion[0]);
    }

    public List<Inventory> findByType(InventoryType type) {
        // Wraps the single type in a one-element set and reuses the IN query below.
        return findByType(Collections.singleton(type));
    }
    
    /**
     * Matches inventories whose inventoryType is any member of the given collection.
     */
    public List<Inventory> findByType(Collection<InventoryType> types) {
        return createOrderedCriteria()
                .add(Restrictions.in("inventoryType", types)).list();
    }
    
    public List<Inventory> findByOrganizationUnitAndType(Party organizationUnit, InventoryType type) {
        return createOrderedCriteria()
                .add(Restrictions.eq("inventoryType", type))
                .add(Restrictions.eq("organizationUnit", organizationUnit)).list();
    }
    
    public List<Inventory> findByOrganizationUnit(Party organizationUnit) {
        return createOrderedCriteria()
                .add(Restrictions.eq("organizationUnit", organizationUnit)).list();
    }

    public List<Inventory> findByOrganizationUnits(Set<Party> organizationUnits) {
        return createOrderedCriteria()
                .add(Restrictions.in("organizationUnit", organizationUnits)).list();
    }
}
