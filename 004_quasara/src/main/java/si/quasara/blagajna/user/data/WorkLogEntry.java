/*
 * A WorkLogEntry records a user at a point in time, optionally with a description and a
 * workstation. It is the base entity whose subclasses are told apart by a discriminator column:
 * "ENTRY" here, "EVENT" and "INTERVAL" below. Every public constructor funnels into the
 * four-argument one, which assigns through the setters, so subclass overrides of setUser and
 * setDate run during construction. By default, save and delete also call WorkLogEntryDAO, after
 * the superclass operation, to ensure the user has a quick-login button.
 */
package si.quasara.blagajna.user.data;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Session;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.common.BusinessException;
import si.quasara.common.hibernate.ValidationUtils;

/**
 * The discriminator length of 8 exactly fits "INTERVAL", the longest value used. The composite
 * user_id/date index is declared in addition to the single-column indexes on each field.
 */
@Entity
@DiscriminatorColumn(name = "discriminator", length = 8)
@DiscriminatorValue("ENTRY")
@Table(appliesTo = "work_log_entries", indexes = {
		@Index(name = "work_log_entries_user_date_idx", columnNames = { "user_id", "date" }) })
public class WorkLogEntry extends si.quasara.common.data.Entity {

	// id ///////////////////////////////////////////////////////////
	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	// user //////////////////////////////////////
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@Index(name = "work_log_entries_user_idx")
	private User user;

	// description //////////////////////////////////////
	@Basic
	private String description;

	// date //////////////////////////////////////
	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	@Index(name = "work_log_entries_date_idx")
	private Date date;

	// workstation //////////////////////////////////////
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private Workstation workstation;

	// constructor ////////////////////////////////////////
	protected WorkLogEntry() {
		// nothing here
	}

	// Description and workstation are left null.
	public WorkLogEntry(User user, Date date) {
		this(user, date, null);
	}

	public WorkLogEntry(User user, Date date, String description) {
		this(user, date, description, null);
	}

	// Order matters: user is set before date. In WorkLogEvent this means setUser's uniqueness
	// check sees a still-null date, and the check with both values happens in setDate.
	public WorkLogEntry(User user, Date date, String description, Workstation workstation) {
		setUser(user);
		setDescription(description);
		setDate(date);
		setWorkstation(workstation);
	}

	// user ///////////////////////////////////////////
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		// A null user is rejected here with a localized BusinessException, at assignment time
		// rather than later.
		if (user == null)
			throw new BusinessException(I18n.i18n("WorkLogEntry.Edit.UserNotSelected", "User is not selected"));
		this.user = user;
	}

	// description ///////////////////////////////////////////
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		// The length check is delegated to ValidationUtils with the entity and the field name. The
		// message's {0} slot receives the character limit.
		ValidationUtils.checkFieldLength(this, "description", description, I18n.i18n(
				"WorkLogEntry.DescriptionTooLong", "Description should be shorter than {0} characters."));
		this.description = description;
	}

	// date ////////////////////////////////////////////////
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		// A null date is rejected with a localized BusinessException.
		if (date == null)
			throw new BusinessException(I18n.i18n("WorkLogEntry.Edit.DateIsNull", "Date should not be empty"));
		this.date = date;
	}

	// workstation ///////////////////////////////////////////
	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		// Unlike user and date, no null check is made; the shorter constructors pass null here.
		this.workstation = workstation;
	}

	// save ////////////////////////////////////////////////
	@Override
	public void save(Session session) {
		// Defaults to running the quick-login-button helper.
		save(session, true);
	}

	public void save(Session session, boolean ensureUserHasQuickLoginButton) {
		// The superclass save runs first; the helper then gets this entry's user and the same
		// session, and false skips it.
		super.save(session);
		if (ensureUserHasQuickLoginButton)
			WorkLogEntryDAO.ensureUserHasQuickLoginButtonIfNecessary(getUser(), session);
	}

	// delete ///////////////////////////////////////////////////
	@Override
	public void delete(Session session) {
		// Defaults to running the quick-login-button helper.
		delete(session, true);
	}

	public void delete(Session session, boolean ensureUserHasQuickLoginButton) {
		// As with save, the superclass delete runs before the optional helper call with the same
		// session.
		super.delete(session);
		if (ensureUserHasQuickLoginButton)
			WorkLogEntryDAO.ensureUserHasQuickLoginButtonIfNecessary(getUser(), session);
	}

	// id ///////////////////////////////////////////////////////////
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
