/*
 * Persistent role that groups privileges and links to users, with soft deletion through the
 * deleted flag and hard deletion through delete. Privileges live in a role_privileges element
 * table keyed by role_id, and PrivilegeUserType converts each one. Users are the inverse side of
 * the many-to-many mapped by User.roles. Both deletion paths refuse while any user is assigned.
 */
package si.quasara.blagajna.user.data;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

import org.hibernate.Session;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.ValidationException;
import si.quasara.common.data.NamedAndDescribedEntity;
import si.quasara.common.data.SoftDeletable;

@Entity
public class Role extends NamedAndDescribedEntity implements SoftDeletable {

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;
    /**
     * getPrivileges returns this set itself, so adding or removing privileges on the result
     * changes what is persisted.
     */
    @CollectionOfElements
    @JoinTable(name = "role_privileges", joinColumns =
    @JoinColumn(name = "role_id"))
    @Type(type = "si.quasara.blagajna.user.data.PrivilegeUserType")
    @Column(name = "privilege_id", nullable = false)
    private Set<Privilege> privileges = new HashSet<Privilege>();
    /**
     * Inverse side: Hibernate persists the link from User.roles, not from this set.
     */
    @ManyToMany(mappedBy = "roles")
    private Set<User> users = new HashSet<User>();
    @Basic
    private boolean deleted;

    public Role() {
    }

    public Role(String name) {
        super(name, "");
    }

    public Role(String name, String description) {
        super(name, description);
    }

    public Set<Privilege> getPrivileges() {
        return privileges;
    }

    public Set<User> getUsers() {
        return getManyToManyBiDirAwareSet(users, "users", "roles");
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * The check runs only on setDeleted(true). It throws ValidationException
     * while users are assigned.
     */
    public void setDeleted(boolean deleted) {
        if (deleted) {
            checkDeletion();
        }
        this.deleted = deleted;
    }

    /**
     * Checks for assigned users before the base class removes the role, so a role with users never
     * reaches super.delete.
     */
    @Override
    public void delete(Session session) {
        checkDeletion();
        super.delete(session);
    }

    /**
     * Reads the users through getUsers, the same view callers get, and throws ValidationException
     * when that set is not empty.
     */
    private void checkDeletion() {
        if (!getUsers().isEmpty()) {
            throw new ValidationException(I18n.i18n("Role.CannotDeleteBecauseOfUsers",
                    "This role cannot be deleted, because some users are still assigned to this role."));
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
