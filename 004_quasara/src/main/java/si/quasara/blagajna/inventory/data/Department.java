/*
 * Persistent department that belongs to one inventory and records whether it holds open and closed
 * containers; its name and description come from the inherited base. Departments sort by name and
 * then by id, which is the order Inventory uses for its TreeSet of departments.
 */
package si.quasara.blagajna.inventory.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import si.quasara.common.data.NamedAndDescribedEntity;
import si.quasara.common.util.StringUtils;

@Entity
public class Department extends NamedAndDescribedEntity implements Comparable<Department> {
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * Required, lazily loaded link to the owning inventory; by default it maps the same
     * inventory_id column that Inventory's departments collection joins on.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Inventory inventory;

    @Basic
    private boolean containsOpenContainers;

    @Basic
    private boolean containsClosedContainers;

    public Department() {
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public boolean isContainsOpenContainers() {
        return containsOpenContainers;
    }

    public void setContainsOpenContainers(boolean containsOpenContainers) {
        this.containsOpenContainers = containsOpenContainers;
    }

    public boolean isContainsClosedContainers() {
        return containsClosedContainers;
    }

    public void setContainsClosedContainers(boolean containsClosedContainers) {
        this.containsClosedContainers = containsClosedContainers;
    }

    @Override
    public int compareTo(Department o) {
        // Ties on name fall back to the id, so both departments need a non-null id before they are
        // compared; a department equal in name and id to one already in a sorted set is treated as
        // a duplicate.
        int compare = StringUtils.compare(getName(), o.getName());
        if (compare != 0)
            return compare;

        return getId().compareTo(o.getId());
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
