/*
 * Role is a persisted, soft-deletable entity that groups a set of privileges, is linked to users
 * and carries custom properties. Users are reached through a many-to-many whose mapped side is the
 * User "roles" collection. Both ways of deleting, setting the deleted flag and delete(Session), go
 * through one check that throws while any user still holds the role.
 */
package si.quasara.blagajna.user.data;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.EntityWithCustomProperties;
import si.quasara.common.ValidationException;
import si.quasara.common.data.NamedAndDescribedEntity;
import si.quasara.common.data.SoftDeletable;

/**
 * Privileges are stored as element rows in role_privileges, keyed by role_id and converted by
 * PrivilegeUserType. Custom properties are cascaded and orphan-deleted, so removing one from its
 * set deletes its row.
 */
@Entity
public class Role extends NamedAndDescribedEntity implements SoftDeletable, EntityWithCustomProperties {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	// privileges ////////////////////////////////////////////
	@CollectionOfElements
	@JoinTable(name = "role_privileges", joinColumns = @JoinColumn(name = "role_id"))
	@Type(type = "si.quasara.blagajna.user.data.PrivilegeUserType")
	@Column(name = "privilege_id", nullable = false)
	private Set<Privilege> privileges = new HashSet<Privilege>();

	// users /////////////////////////////////////////////////
	@ManyToMany(mappedBy = "roles")
	private Set<User> users = new HashSet<User>();

	// deleted ///////////////////////////////////////////////
	@Basic
	private boolean deleted;

	// customProperties //////////////////////////////////////
	@OneToMany(cascade = CascadeType.ALL)
	@JoinColumn(name = "role_id")
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	private Set<CustomProperty> customProperties = new HashSet<CustomProperty>();

	// constructor
	public Role() {
		// nothing here
	}

	public Role(String name) {
		// An empty string, not null, is passed as the description.
		super(name, "");
	}

	public Role(String name, String description) {
		super(name, description);
	}

	// privileges ////////////////////////////////////////////
	public Set<Privilege> getPrivileges() {
		// Returns the mapped set itself, so adding or removing privileges on it changes what
		// Hibernate writes to role_privileges.
		return privileges;
	}

	// users /////////////////////////////////////////////////
	public Set<User> getUsers() {
		// The raw field is not returned; it is wrapped by the inherited helper, which is given
		// both side names, "users" and "roles".
		return getManyToManyBiDirAwareSet(users, "users", "roles");
	}

	// deleted ///////////////////////////////////////////////
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * The check runs only when the flag is set, so setting it fails while users still hold the
	 * role.
	 */
	public void setDeleted(boolean deleted) {
		// Passing false skips the check, so clearing the flag succeeds even while users hold the
		// role.
		if (deleted)
			checkDeletion();
		this.deleted = deleted;
	}

	@Override
	public void delete(Session session) {
		// Checking first means a role with users throws before the superclass delete is reached.
		checkDeletion();
		super.delete(session);
	}

	private void checkDeletion() {
		// Goes through getUsers() rather than the field. An empty set passes, and a single
		// assigned user is enough to throw a ValidationException with the localized message.
		if (!getUsers().isEmpty())
			throw new ValidationException(I18n.i18n("Role.CannotDeleteBecauseOfUsers",
					"This role cannot be deleted, because some users are still assigned to this role."));
	}

	// customProperties //////////////////////////////////////
	@Override
	public Set<CustomProperty> getCustomProperties() {
		// Live set: removing an element makes Hibernate delete that property row, through
		// DELETE_ORPHAN.
		return customProperties;
	}

	// id ///////////////////////////////////////////////////
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
