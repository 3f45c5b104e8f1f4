/*
 * Holds the criteria for searching sales within a date interval: the inherited date-time interval
 * plus the user who started, the user who finished and an organization unit. Criteria are set
 * through the full constructor or the setters and read back through the getters.
 */
package si.quasara.blagajna.sale.gui.salesinterval;

import java.util.Date;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.masterdetail.DateIntervalSearchData;

public class SalesIntervalSearchData extends DateIntervalSearchData {
	private User startedUser;
	private User finishedUser;
	private Party organizationUnit;

	public SalesIntervalSearchData() {
		// Every criterion starts as null, including both bounds of the DateTimeInterval.
		this(null, null, null, null, null);
	}

	public SalesIntervalSearchData(Date fromDate, Date toDate, User startedUser, User finishedUser, Party organizationUnit) {
		super(new DateTimeInterval(fromDate, toDate));
		this.startedUser = startedUser;
		this.finishedUser = finishedUser;
		this.organizationUnit = organizationUnit;
	}

	public User getStartedUser() {
		return startedUser;
	}

	public void setStartedUser(User startedUser) {
		this.startedUser = startedUser;
	}

	public User getFinishedUser() {
		return finishedUser;
	}

	public void setFinishedUser(User finishedUser) {
		this.finishedUser = finishedUser;
	}

	public Party getOrganizationUnit() {
		return organizationUnit;
	}

	public void setOrganizationUnit(Party currentOrganizationalUnit) {
		this.organizationUnit = currentOrganizationalUnit;
	}
}
