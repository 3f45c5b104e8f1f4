/*
 * Persistent inventory whose stock figures are not stored on the entity but computed by querying
 * the InventoryEvent rows that reference it. Quantity lookups go through getAmountAvailable, which
 * sums event amounts from the latest revision onward. Unit values are delegated to the inventory's
 * group, falling back to a null group. Deletion is skipped while events exist, and merging with
 * another inventory is handed to InventoryMerger. Query methods that take no Session open their
 * own Hibernate session and close it in a finally block.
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
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.util.DateUtils;

@Entity
public class Inventory extends NamedEntity implements Comparable<Inventory> {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    private Party organizationUnit;

    @ManyToOne
    @I18nName("Group")
    private InventoryGroup group;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private InventoryType inventoryType;

    /**
     * The join column lives on the department table, and CascadeType.ALL saves and deletes
     * departments together with their inventory. The TreeSet keeps them ordered.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "inventory_id")
    private Set<Department> departments = new TreeSet<Department>();


    public Inventory() {
        super();
    }

    public Inventory(InventoryType inventoryType) {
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
     * Lets callers use group methods without a null check: an ungrouped inventory gets
     * InventoryGroup.NULL_GROUP.
     */
    public InventoryGroup getNullSafeGroup() {
        InventoryGroup group = getGroup();
        if (group == null) {
            group = InventoryGroup.NULL_GROUP;
        }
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

    /**
     * Does nothing when any event refers to this inventory, so the row stays while its history
     * exists. The caller gets no signal either way.
     */
    @Override
    public void delete(Session session) {
        if (!hasEvents(session)) {
            super.delete(session);
        }
    }

    public boolean hasEvents(Session session) {
        // Selecting the constant 1 with a one-row limit tests existence without counting every
        // event. uniqueResult returns null when nothing matches, which the next line treats as
        // false.
        Integer count = (Integer) session.createQuery("SELECT 1 FROM InventoryEvent ie WHERE ie.inventory = :inventory")
                .setParameter("inventory", this)
                .setMaxResults(1)
                .uniqueResult();

        return count != null && count.intValue() == 1;
    }



    /**
     * Same existence test as hasEvents, narrowed to one product type, but it runs on a session of
     * its own that the finally block always closes.
     */
    public boolean containsProductType(ProductType productType) {
        Session session = HibernateUtils.createSession();
        try {
            Integer count = (Integer) session.createQuery("SELECT 1 FROM InventoryEvent ie WHERE ie.inventory = :inventory AND ie.productType = :productType")
                    .setParameter("inventory", this)
                    .setParameter("productType", productType)
                    .setMaxResults(1)
                    .uniqueResult();

            return count != null && count.intValue() == 1;
        } finally {
            session.close();
        }
    }

    public Quantity getQuantityAvailable(ProductType productType) {
        return getQuantityAvailable(productType, null);
    }

    /**
     * Wraps the summed amount in the product type's metric, with a missing sum treated as zero.
     */
    public Quantity getQuantityAvailable(ProductType productType, Date timestamp) {
        BigDecimal amount = getAmountAvailable(productType, timestamp);
        return new Quantity(amount == null ? BigDecimal.ZERO : amount, productType.getMetric());
    }

    /**
     * @param timestamp null => no upper time limit
     */
    public BigDecimal getAmountAvailable(ProductType productType, Date timestamp) {
        Session session = HibernateUtils.createSession();
        try {
            // Stock equals the latest revision amount plus every later movement before the limit.
            // Example: +20 at 9:00, a revision of 50 at 10:00 and -5 at 11:00, with a null
            // timestamp. The latest revision time is 10:00, so the 9:00 event drops out and the
            // result is 50 - 5 = 45.
            Query query = session.createQuery("SELECT SUM(ie.amount) FROM InventoryEvent ie " +
                    "WHERE ie.inventory.id = :inventoryId " +
                    "AND ie.productType.id = :productTypeId " +
                    "AND ie.timestamp < :timestamp " +
                    "AND (CASE WHEN ie.inventoryRevision.id IS NULL THEN ie.timestamp ELSE date_add(ie.timestamp, '1 microsecond') END) > (\n" +
                    "    SELECT COALESCE(MAX(ie1.timestamp),'1900-01-01') " +
                    "    FROM InventoryEventTable ie1 " +
                    "    WHERE ie1.inventory.id = :inventoryId " +
                    "    AND ie1.productType.id = :productTypeId " +
                    "    AND ie1.timestamp < :timestamp " +
                    "    AND ie1.inventoryRevision.id IS NOT NULL)");

            query.setParameter("inventoryId", getId());
            query.setParameter("productTypeId", productType.getId());
            // A null timestamp means no upper limit. It is expressed as DateUtils.MAX_DATE so the
            // strict less-than still admits all events.
            query.setParameter("timestamp", timestamp == null ? DateUtils.MAX_DATE : timestamp);

            BigDecimal amount = (BigDecimal) query.uniqueResult();
            // SUM over no matching rows yields null, which is returned as zero.
            return amount == null ? BigDecimal.ZERO : amount;
        } finally {
            session.close();
        }
    }

    /**
     * InventoryMerger receives this inventory as its first argument and the other as its second,
     * and it decides what moves where.
     */
    public void replaceWith(Inventory otherInventory) {
        InventoryMerger merger = new InventoryMerger(this, otherInventory);
        merger.merge();
    }

    public Map<Long, Money> getUnitValues(Collection<Long> productTypeIds, Date timestamp) {
        // The default currency comes from the organization-unit settings singleton.
        return getUnitValues(productTypeIds, timestamp, OrganizationUnitSettings.getInstance().getCurrency());
    }

    public Map<Long, Money> getUnitValues(Collection<Long> productTypeIds, Date timestamp, Currency currency) {
        InventoryGroup group = getNullSafeGroup();
        return group.getUnitValues(productTypeIds, timestamp, currency);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Orders by name, then by GUID, so two inventories with the same name still compare as
     * unequal.
     */
    @Override
    public int compareTo(Inventory o) {
        int compare0 = getName().compareTo(o.getName());
        if (compare0 != 0) {
            return compare0;
        }
        return getGuid().compareTo(o.getGuid());
    }
}
