/*
 * Persistent inventory that owns a sorted set of departments and answers stock questions by
 * querying the InventoryEvent entity. Available amount is the sum of a product type's event
 * amounts since the latest revision event before a given moment. The deletion guard and product
 * check run one-row existence queries. Unit values come from the inventory's group, or from
 * InventoryGroup.NULL_GROUP when none is set. Queries bind this entity or its id, so it must
 * already be persisted.
 */
package si.quasara.blagajna.inventory.data;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.InventoryMerger;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.data.NamedEntity;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.util.DateUtils;

/**
 * An inventory is a collection of {@link ProductType}s stored in quantities.
 */
@Entity
public class Inventory extends NamedEntity implements Comparable<Inventory> {
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    private Party organizationUnit;

    // Group that provides unit values; may be null
    @ManyToOne
    @I18nName("Group")
    private InventoryGroup group;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private InventoryType inventoryType;

    /**
     * Cascade ALL saves and deletes departments together with the inventory. The TreeSet orders
     * them by Department.compareTo, so adding one with the same name and id as an existing
     * department leaves the set unchanged.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "inventory_id")
    private Set<Department> departments = new TreeSet<>();

    public Inventory() {
    }

    public Inventory(InventoryType inventoryType) {
        // Leaves name and group null; compareTo below needs a name, so one must be set before
        // sorting.
        this(null, inventoryType, null);
    }

    public Inventory(String name, InventoryType inventoryType, InventoryGroup group) {
        super(name);
        setInventoryType(inventoryType);
        setGroup(group);
    }

    public Party getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(Party organizationUnit) {
        this.organizationUnit = organizationUnit;
    }

    /**
     * Swaps a null group for InventoryGroup.NULL_GROUP, so getUnitValues needs no null check.
     */
    public InventoryGroup getNullSafeGroup() {
        InventoryGroup group = getGroup();
        if (group == null)
            group = InventoryGroup.NULL_GROUP;
        return group;
    }

    public InventoryGroup getGroup() {
        return group;
    }

    public void setGroup(InventoryGroup group) {
        this.group = group;
    }

    public InventoryType getInventoryType() {
        return inventoryType;
    }

    public void setInventoryType(InventoryType inventoryType) {
        this.inventoryType = inventoryType;
    }

    public Set<Department> getDepartments() {
        return departments;
    }

    @Override
    public void delete(Session session) {
        // An inventory that has any event is left in place without an error; only an inventory
        // without events reaches the inherited delete.
        if (!hasEvents(session)) {
            super.delete(session);
        }
    }

    public boolean hasEvents(Session session) {
        // Selects the constant 1, limited to one row. uniqueResult gives null when no event
        // matches, and the check below turns that into false.
        Integer count = (Integer) session
                .createQuery("SELECT 1 FROM InventoryEvent ie WHERE ie.inventory = :inventory") //
                .setParameter("inventory", this) //
                .setMaxResults(1) //
                .uniqueResult();

        return count != null && count.intValue() == 1;
    }

    public boolean containsProductType(ProductType productType) {
        Integer count = (Integer) getSession()
                .createQuery(
                        "SELECT 1 FROM InventoryEvent ie WHERE ie.inventory = :inventory AND ie.productType = :productType") //
                .setParameter("inventory", this) //
                .setParameter("productType", productType) //
                .setMaxResults(1) //
                .uniqueResult();

        return count != null && count.intValue() == 1;
    }

    public Quantity getQuantityAvailable(ProductType productType) {
        return getQuantityAvailable(productType, null);
    }

    public Quantity getQuantityAvailable(ProductType productType, Date timestamp) {
        BigDecimal amount = getAmountAvailable(productType, timestamp);
        // A null amount becomes zero, and the quantity takes the product type's metric.
        return new Quantity((amount == null) ? BigDecimal.ZERO : amount, productType.getMetric());
    }

    public BigDecimal getAmountAvailable(ProductType productType, Date timestamp) {
        Session session = getSession();

        // Sum of events after the latest revision before the timestamp
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT SUM(ie.amount) ");
        sb.append("FROM InventoryEvent ie ");
        sb.append("WHERE ie.inventory.id = :inventoryId ");
        sb.append("AND ie.productType.id = :productTypeId ");
        sb.append("AND ie.timestamp < :timestamp ");
        // Revision events are shifted one microsecond later, so the latest revision passes the
        // strict greater-than and is counted, while a plain event at that exact instant is not.
        // Example, with a null timestamp: a revision of 50 at 10:00, a sale of -5 at 11:00 and an
        // event of 20 at 09:00. The subquery yields 10:00, so the revision and the sale are summed
        // and the 09:00 event is not, giving 45.
        sb.append("AND (CASE WHEN ie.inventoryRevision.id IS NULL THEN ie.timestamp ELSE date_add(ie.timestamp, ");
        // If there is no revision before the timestamp, COALESCE falls back to 1900-01-01, so
        // every earlier event is summed.
        sb.append("'1 microsecond') END) > (\n"
                + "    SELECT COALESCE(MAX(ie1.timestamp),'1900-01-01')     "
                + "FROM InventoryEventTable ie1     "
                + "WHERE ie1.inventory.id = :inventoryId     "
                + "AND ie1.productType.id = :productTypeId     "
                + "AND ie1.timestamp < :timestamp     "
                + "AND ie1.inventoryRevision.id IS NOT NULL)");

        Query query = session.createQuery(sb.toString());
        query.setParameter("inventoryId", getId());
        query.setParameter("productTypeId", productType.getId());
        // A null timestamp becomes DateUtils.MAX_DATE, which removes the upper time limit.
        query.setParameter("timestamp", (timestamp == null) ? DateUtils.MAX_DATE : timestamp);

        Object result = query.uniqueResult();
        // SUM over no matching rows returns null, which is reported as zero.
        BigDecimal amount = (result == null) ? BigDecimal.ZERO : (BigDecimal) result;
        return amount;
    }

    public void replaceWith(Inventory otherInventory) {
        InventoryMerger merger = new InventoryMerger(this, otherInventory);
        merger.merge();
    }

    /**
     * Gets unit values for productTypes in the organization unit's currency.
     */
    public Map<Long, Money> getUnitValues(Collection<Long> productTypeIds, Date timestamp) {
        // Uses the currency held by OrganizationUnitSettings.getInstance().
        return getUnitValues(productTypeIds, timestamp,
                OrganizationUnitSettings.getInstance().getCurrency());
    }

    public Map<Long, Money> getUnitValues(Collection<Long> productTypeIds, Date timestamp, Currency currency) {
        InventoryGroup group = getNullSafeGroup();
        // The group, possibly the null group, builds the map from product type id to unit value.
        return group.getUnitValues(productTypeIds, timestamp, currency);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public int compareTo(Inventory o) {
        // Sorts by name, then by guid to break ties between inventories with the same name; the
        // name must be non-null.
        int compare0 = getName().compareTo(o.getName());
        if (compare0 != 0)
            return compare0;

        return getGuid().compareTo(o.getGuid());
    }
}
