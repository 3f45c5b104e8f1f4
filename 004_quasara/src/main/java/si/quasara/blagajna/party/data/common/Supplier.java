/*
 * A persistent supplier role on a party that finds the supplier price lists whose validity
 * interval covers a given moment, using a Hibernate query on the entity's session.
 */
package si.quasara.blagajna.party.data.common;

import static si.quasara.blagajna.party.data.common.HardcodedPartyRoleType.HardcodedPartyRoleTypeType.SUPPLIER;

import java.util.Date;
import java.util.List;

import javax.persistence.Entity;

import org.hibernate.Query;

import si.quasara.blagajna.party.PartyRoleTypeManager;
import si.quasara.blagajna.product.data.SupplierPriceList;

@Entity
public class Supplier extends PartyRole {

    protected Supplier() {}

    public Supplier(Party party) {
        super(PartyRoleTypeManager.getPartyRoleType(SUPPLIER), party);
    }

    /**
     * Fixed at 8 for every supplier; no per-supplier data is consulted.
     */
    public int getPaymentDueDays() {
        return 8;
    }

    public List<SupplierPriceList> getValidPriceLists() {
        return getValidPriceLists(new Date());
    }

    public List<SupplierPriceList> getValidPriceLists(Date timestamp) {
        // A null fromDate or toDate is replaced by a far-past or far-future literal, so an
        // unbounded list matches any timestamp; BETWEEN includes both ends.
        Query query = getSession().createQuery("FROM SupplierPriceList spl WHERE spl.supplier=:supplier" +
                " AND :now BETWEEN coalesce(spl.validityInterval.fromDate, '0001-1-1')" +
                " AND coalesce(spl.validityInterval.toDate, '9999-1-1')")
                .setParameter("supplier", this).setParameter("now", timestamp);
        return query.list();
    }

    public SupplierPriceList getValidPriceList() {
        List<SupplierPriceList> validPriceLists = getValidPriceLists();
        // Returns null when no list is valid; with several, it takes the first in query order, and
        // the query sets no ordering.
        return validPriceLists.isEmpty() ? null : validPriceLists.get(0);
    }

}
