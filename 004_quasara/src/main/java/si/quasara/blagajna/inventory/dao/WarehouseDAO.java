/*
 * Catalog-style Hibernate data access for warehouses, built on CatalogEntityDAO.
 */
package si.quasara.blagajna.inventory.dao;

import org.hibernate.Session;

import si.quasara.blagajna.inventory.data.Warehouse;
import si.quasara.common.dao.CatalogEntityDAO;

public class WarehouseDAO extends CatalogEntityDAO<Warehouse, Long> {
    
    public WarehouseDAO(Session currentSession) {
        super(Warehouse.class, currentSession);
    }
    
    /**
     * Creates a new DAO bound to the given session; the public constructor does the same.
     */
    public static WarehouseDAO getInstance(Session session) {
        return new WarehouseDAO(session);
    }
}
