/*
 * Runs Hibernate lookups for catalogs on the session handed to getInstance: the catalog assigned
 * to an organization unit, all shortcut pages, and the price lists of one catalog.
 */
package si.quasara.blagajna.product.catalog.dao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.common.dao.GenericDAO;

public class CatalogDAO extends GenericDAO<Catalog, Long> {

    private CatalogDAO(Session session) {
        super(Catalog.class, session);
    }

    public static CatalogDAO getInstance(Session session) {
        return new CatalogDAO(session);
    }

    public Catalog find(Party organizationUnit) {
        // uniqueResult returns null when the unit has no settings row and throws when it has more
        // than one.
        Query query = getSession().createQuery("SELECT ous.catalog FROM OrganizationUnitSettings ous WHERE ous.organizationUnit=:organizationUnit");
        query.setParameter("organizationUnit", organizationUnit);
        return (Catalog) query.uniqueResult();
    }

    public List<CatalogShortcutPage> findAllCatalogProductShortcutPages() {
        Query q = getSession().createQuery("FROM CatalogShortcutPage");
        return q.list();
    }
    
    public List<PriceList> findPriceListsForCatalog(Catalog catalog) {
        // elements() returns the members of the catalog's priceLists collection as individual rows
        // instead of the catalog itself.
        Query q = getSession().createQuery("SELECT elements(c.priceLists) FROM Catalog c WHERE c = :catalog");
        q.setEntity("catalog", catalog);
        return q.list();
    }
}
