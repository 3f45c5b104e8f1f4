/*
 * Abstract base for events logged against a till, all kept in one table whose discriminator column
 * tells subclasses apart. The protected constructor taking a timestamp stamps each new event with
 * the current user and organization unit, while the no-argument one lets Hibernate fill in stored
 * values. Subclasses supply getLocalizedDescription.
 */
package si.quasara.blagajna.till.data.event;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "discriminator", columnDefinition = "varchar(50)")
public abstract class TillEvent extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date timestamp = new Date();

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private User user;

	@ManyToOne(fetch = FetchType.LAZY)
	private Party organizationUnit;

	protected TillEvent() {
	}

	protected TillEvent(Date timestamp) {
		if (timestamp != null) {
			setTimestamp(timestamp);
		}
		// The user mapping is not optional, so currentUser must yield a user before the event is
		// saved; the organization unit may be null.
		user = User.currentUser();
		organizationUnit = Party.currentOrganizationUnit();
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public abstract String getLocalizedDescription();

	public Party getOrganizationUnit() {
		return organizationUnit;
	}

	public void setOrganizationUnit(Party organizationalUnit) {
		this.organizationUnit = organizationalUnit;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
