/*
 * Holds a flat copy of selected User fields for list display. It is built either from a User or
 * from separately supplied values. As a DataSummary it can load the full User again by id through
 * a Session, and update refreshes part of the copy from a User. Role names are added only through
 * addRole.
 */
package si.quasara.blagajna.user.data;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.common.DataSummary;
import si.quasara.common.data.DateTimeInterval;

public class UserSummary implements DataSummary<User> {

	// id ///////////////////////////////////////
	private long id;
	// username ///////////////////////////////////////
	private String username;
	// partyFullName ///////////////////////////////////////
	private String partyFullName;
	// validityInterval ///////////////////////////////////////
	private DateTimeInterval validityInterval;
	// roles ///////////////////////////////////////
	private List<String> roleNames = new ArrayList<String>();
	// displayInUserLists ///////////////////////////////////////
	private boolean displayInUserLists;
	// defaultOrganizationUnit ///////////////////////////////////////
	private String defaultOrganizationUnit;
	// loginWithIButtonEnabled ///////////////////////////////////////
	private boolean loginWithIButtonEnabled;
	// deleted ///////////////////////////////////////
	private boolean deleted;

	// constructors ///////////////////////////////////////
	public UserSummary(User user) {
		// The id is set only in constructors; update never changes it, so the summary stays bound
		// to the same user row.
		this.id = user.getId();
		// The remaining fields come from update, so the user must have a non-null party here.
		update(user);
	}

	/**
	 * This path leaves roleNames empty; callers fill it with addRole.
	 */
	public UserSummary(long id, String username, String partyFullName, DateTimeInterval validityInterval,
			boolean displayInUserLists, String defaultOrganizationUnit, boolean loginWithIButtonEnabled,
			boolean deleted) {
		this.id = id;
		this.username = username;
		this.partyFullName = partyFullName;
		this.validityInterval = validityInterval;
		this.displayInUserLists = displayInUserLists;
		this.defaultOrganizationUnit = defaultOrganizationUnit;
		this.loginWithIButtonEnabled = loginWithIButtonEnabled;
		this.deleted = deleted;
	}

	// role ///////////////////////////////////////

	public void addRole(String roleName) {
		// Appends as given, keeping call order; duplicates are not filtered.
		roleNames.add(roleName);
	}

	// accessors ///////////////////////////////////////
	public long getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getPartyFullName() {
		return partyFullName;
	}

	public DateTimeInterval getValidityInterval() {
		return validityInterval;
	}

	public List<String> getRoleNames() {
		// Returns the live list, not a copy.
		return roleNames;
	}

	public boolean isDisplayInUserLists() {
		return displayInUserLists;
	}

	public String getDefaultOrganizationUnit() {
		return defaultOrganizationUnit;
	}

	public boolean isLoginWithIButtonEnabled() {
		return loginWithIButtonEnabled;
	}

	// DataSummary implementation ///////////////////////////////////
	@Override
	public User getDataObject(Session session) {
		// session.load returns a proxy for the id; a missing row shows up as a Hibernate exception
		// on first access, not as null.
		return (User) session.load(User.class, getId());
	}

	public Class<User> getDataClass() {
		return User.class;
	}

	@Override
	public void update(User user) {
		this.username = user.getUsername();
		// Throws NullPointerException if the user has no party.
		this.partyFullName = user.getParty().getName();
		this.validityInterval = user.getValidityInterval();
		this.displayInUserLists = user.isDisplayInUserLists();
		// Role names, default organization unit and the deleted flag are not refreshed here and
		// keep their earlier values.
		loginWithIButtonEnabled = user.isLoginWithIButtonEnabled();
	}

	public boolean isDeleted() {
		return deleted;
	}
}
