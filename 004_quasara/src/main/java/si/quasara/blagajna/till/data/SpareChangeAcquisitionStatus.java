/*
 * Persistent flag recording, per user and organization unit, whether spare change has been
 * acquired, stored in the user_change_acquire_status table with joined inheritance for subclasses.
 * The flag is read only through isAcquired, which ties the answer to the unit passed in.
 */
package si.quasara.blagajna.till.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;

@Entity
@Table(name = "user_change_acquire_status")
@Inheritance(strategy = InheritanceType.JOINED)
public class SpareChangeAcquisitionStatus extends si.quasara.common.data.Entity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * Primitive and not optional, so a default-constructed status is saved as not acquired.
     */
    @Basic(optional = false)
    private boolean acquired;

    @ManyToOne(optional = false)
    private User user;

    @ManyToOne(optional = false)
    private Party organizationUnit;

    public SpareChangeAcquisitionStatus() {
    }

    public SpareChangeAcquisitionStatus(boolean acquired, User user,
            Party organizationUnit) {
        this.acquired = acquired;
        this.user = user;
        this.organizationUnit = organizationUnit;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setOrganizationUnit(Party organizationUnit) {
        this.organizationUnit = organizationUnit;
    }

    public Party getOrganizationUnit() {
        return organizationUnit;
    }

    /**
     * Any other unit gets false whatever the stored flag: a status acquired for unit A still
     * answers false for unit B. Throws NullPointerException if this record's own unit is null.
     */
    public boolean isAcquired(Party organizationUnit) {
        if (!this.organizationUnit.equals(organizationUnit)) {
            return false;
        }
        return acquired;
    }

    public void setAcquired(boolean assigned) {
        this.acquired = assigned;
    }
}
