/*
 * Key that groups work-log report lines by user, role and day, used for equality, hashing and
 * ordering of those lines. Equality and hashing treat role and day as nullable but need a non-null
 * user.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.text.Collator;
import java.util.Date;

import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.StringUtils;

public class WorkLogReportLineKey implements Comparable<WorkLogReportLineKey> {
  User user;
  Role role;
  Date day;

  public WorkLogReportLineKey(User user, Role role, Date day) {
    this.user = user;
    this.role = role;
    this.day = day;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    WorkLogReportLineKey that = (WorkLogReportLineKey) o;

    if (day != null ? !day.equals(that.day) : that.day != null) return false;
    if (role != null ? !role.equals(that.role) : that.role != null) return false;
    if (!user.equals(that.user)) return false;

    return true;
  }

  public User getUser() {
    return user;
  }

  public Role getRole() {
    return role;
  }

  public Date getDay() {
    return day;
  }

  @Override
  public int hashCode() {
    int result = user.hashCode();
    result = 31 * result + (role != null ? role.hashCode() : 0);
    result = 31 * result + (day != null ? day.hashCode() : 0);
    return result;
  }

  /**
   * Orders keys by the name of each user's first role, then by the users' party names, then by
   * day. The role step runs only when this key's role is non-null, and it reads the users' role
   * sets rather than the stored role field. A user with no roles compares as an empty name. The
   * day step needs both days to be non-null.
   */
  @Override
  public int compareTo(WorkLogReportLineKey o) {
    Collator collator = Collator.getInstance();
    collator.setStrength(Collator.PRIMARY);
    int roleComparison = 0;
    if (role != null) {
      Role r1 = getUser().getRoles().isEmpty() ? null : getUser().getRoles().iterator().next();
      Role r2 = o.getUser().getRoles().isEmpty() ? null : o.getUser().getRoles().iterator().next();
      roleComparison = StringUtils.compare(r1 == null ? "" : r1.getName(),
                                           r2 == null ? "" : r2.getName());
    }
    if (roleComparison == 0) {
      int userComparer = StringUtils.compare(getUser().getParty().getName(), o.getUser().getParty().getName());
      if (userComparer == 0) {
        return getDay().compareTo(o.getDay());
      } else {
        return userComparer;
      }
    } else {
      return roleComparison;
    }
  }
}
