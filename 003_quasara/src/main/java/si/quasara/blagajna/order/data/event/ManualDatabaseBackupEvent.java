/*
 * Persists the time and the user that created the event.
 */
package si.quasara.blagajna.order.data.event;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import si.quasara.blagajna.user.data.User;

/**
 * Records that the current user made a backup of the database by hand.
 */
@Entity
public class ManualDatabaseBackupEvent extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	/**
	 * Set on construction; the column rejects null.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date timestamp = new Date();

	@ManyToOne
	private User user;

	/**
	 * Public no-argument constructor. A missing current user, or one whose isNull() is true, is
	 * stored as no user (null).
	 */
	public ManualDatabaseBackupEvent() {
		User currentUser = User.currentUser();
		this.user = currentUser == null || currentUser.isNull() ? null : currentUser;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public User getUser() {
		return user;
	}
}
