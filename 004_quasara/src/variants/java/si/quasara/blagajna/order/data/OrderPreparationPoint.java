/*
 * Persistent, soft-deletable point where orders are prepared, owned by an organization unit party.
 * It may be linked to several service areas through a join table and may have one inventory. The
 * nested comparator sorts points by name and then by organization unit name. The enabled flag is
 * stored in an inherited field in which null counts as enabled.
 */
package si.quasara.blagajna.order.data;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.common.data.NamedAndDescribedEntity;
import si.quasara.common.data.SoftDeletable;
import si.quasara.common.util.StringUtils;

@Entity
public class OrderPreparationPoint extends NamedAndDescribedEntity implements SoftDeletable
{
	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;
	
	@Basic
	private boolean deleted;
	
	@ManyToOne(fetch=FetchType.LAZY)
	private Party organizationUnit;
	
	/**
	 * Join table rows pair this point's id with a service area id; the set starts empty rather
	 * than null.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "service_area_order_preparation_points",
		inverseJoinColumns = @JoinColumn(name = "service_area_id"),
		joinColumns = @JoinColumn(name = "order_preparation_point_id")
	)
	private Set<ServiceArea> serviceAreas = new HashSet<ServiceArea>();

	@ManyToOne(fetch = FetchType.LAZY)
	private Inventory inventory;
	
	protected OrderPreparationPoint()
	{
		
	}

	public OrderPreparationPoint(Party organizationUnit)
	{
		// Leaves name and description null.
		this(null, null, organizationUnit);
	}
	
	public OrderPreparationPoint(String name, String description, Party organizationUnit)
	{
		super(name, description);
		this.organizationUnit = organizationUnit;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}

	public Party getOrganizationUnit()
	{
		return organizationUnit;
	}

	public void setOrganizationUnit(Party organizationUnit)
	{
		this.organizationUnit = organizationUnit;
	}
	
	public Set<ServiceArea> getServiceAreas()
	{
		return serviceAreas;
	}

	public Inventory getInventory()
	{
		return inventory;
	}

	public void setInventory(Inventory inventory)
	{
		this.inventory = inventory;
	}
	
	public Long getId()
	{
		return id;
	}
	
	public void setId(Long id)
	{
		this.id = id;
	}

	/**
	 * Names are compared first; on a tie the organization unit names decide, so both points need
	 * an organization unit.
	 */
	public static class NameComparator implements Comparator<OrderPreparationPoint>
	{
		public int compare(OrderPreparationPoint o1, OrderPreparationPoint o2)
		{
			String name1 = o1.getName();
			String name2 = o2.getName();
			int i = StringUtils.compare(name1, name2);
			if (i == 0) {
				return StringUtils.compare(o1.getOrganizationUnit().getName(), o2.getOrganizationUnit().getName());
			} else {
				return i;
			}
		}
	}

    public boolean isEnabled()
    {
        // An unset value reads as enabled.
        return zzBool1 == null || zzBool1.booleanValue();
    }

    public void setEnabled(boolean enabled)
    {
        this.zzBool1 = enabled;
    }
}
