/*
 * Looks up per-product unit values for one inventory group and gathers the distinct groups of a
 * set of inventories. getUnitValues runs one native SQL query over product_types. For each
 * requested id it calls the database function calculate_inventory_unit_value with this group's id,
 * the timestamp and the currency code. It wraps each non-null result as Money. getUnitValue is a
 * single-product shortcut that uses the currency from OrganizationUnitSettings. The group id from
 * getId must be set before either call, because it is bound as a query parameter.
 */
package si.quasara.blagajna.inventory.data;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.data.NamedEntity;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;

@Entity
public class InventoryGroup extends NamedEntity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition="int4")
	private Long id;

	/**
	 * A shared named instance with no id, usable where a group object is needed but none is
	 * assigned.
	 */
	public static final InventoryGroup NULL_GROUP = new InventoryGroup("NULL GROUP");

	public InventoryGroup() {
		super();
	}

	public InventoryGroup(String name) {
		super(name);
	}

	public Money getUnitValue(Date date, ProductType productType) {
		Map<Long, Money> map = getUnitValues(
				Collections.singleton(productType.getId()),
				date,
				OrganizationUnitSettings.getInstance().getCurrency());
		// Map.get gives null when the query returned no value for this product, because null
		// values are never put in the map.
		return map.get(productType.getId());
	}

	/**
	 * @return Map productTypeId -> unitValue
	 */
	@SuppressWarnings("unchecked")
	public Map<Long, Money> getUnitValues(final Collection<Long> productTypeIds, Date timestamp, Currency currency) {
		final Map<Long, Money> idToAmountMap = new HashMap<Long, Money>();
		// With no ids there is nothing to select, so no session is opened and an empty map is
		// returned.
		if (productTypeIds.isEmpty()) return idToAmountMap;

		// Each call opens its own session, and the finally block closes it even if the query
		// throws.
		final Session session = HibernateUtils.createSession();
		try {
			Query query = session.createSQLQuery(
					"SELECT id, calculate_inventory_unit_value(id, :inventoryGroupId, cast(:ts as timestamp without time zone), :currencyCode) AS value\n"
							+ "FROM product_types WHERE id IN " + HqlUtils.buildInClause(productTypeIds)
			).addScalar("id", Hibernate.LONG)
					.addScalar("value", Hibernate.BIG_DECIMAL)
					.setParameter("inventoryGroupId", getId(), Hibernate.LONG)
					.setTimestamp("ts", timestamp)
					.setString("currencyCode", currency.getCode());

			for (Object row[] : (List<Object[]>) query.list()) {
				// Products with a null value from the database function get no map entry, so
				// callers see them as absent.
				if (row[1] == null) continue;
				Long productTypeId = (Long) row[0];
				Money unitValue = row[1] == null ? null : new Money((BigDecimal) row[1], currency);
				idToAmountMap.put(productTypeId, unitValue);
			}
		} finally {
			session.close();
		}
		return idToAmountMap;
	}

	public static Set<InventoryGroup> extractNullSafeInventoryGroups(Collection<Inventory> inventories) {
		Set<InventoryGroup> groups = new HashSet<InventoryGroup>();
		for (Inventory inventory : inventories) {
			// The HashSet collapses inventories that share a group, going by InventoryGroup's
			// equals and hashCode.
			groups.add(inventory.getNullSafeGroup());
		}
		return groups;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
