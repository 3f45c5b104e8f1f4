/*
 * Base for persisted order documents that record who created them, on which workstation and when.
 * Construction fills the user and workstation from the current session context and stamps the
 * current time. Subclasses and Hibernate both pass through the same constructor chain.
 */
package si.quasara.blagajna.order.data;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.user.data.User;

@MappedSuperclass
public abstract class NoEventOrderDocument extends OrderDocument {

  /**
   * Mapped as required and loaded lazily, so a document cannot be stored without a user.
   */
  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  private User user;

  /**
   * Optional link, unlike the user.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  private Workstation workstation;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(nullable = false)
  private Date eventTimestamp;

  /**
   * For Hibernate
   */
  @SuppressWarnings("UnusedDeclaration")
  protected NoEventOrderDocument() {
    // The Hibernate path also runs the default lookups below, with a null order.
    this(null);
  }

  protected NoEventOrderDocument(Order order) {
    super(order);

    // The current user and workstation are used only while the fields are still null at this
    // point; the setters below can replace them afterwards.
    setUser(user == null ? User.currentUser() : user);
    setWorkstation(workstation == null ? Workstation.currentWorkstation() : workstation);

    // Creation time is taken at construction, not at save.
    setEventTimestamp(new Date());
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public Workstation getWorkstation() {
    return workstation;
  }

  public void setWorkstation(Workstation workstation) {
    this.workstation = workstation;
  }

  public Date getEventTimestamp() {
    return eventTimestamp;
  }

  public void setEventTimestamp(Date eventTimestamp) {
    this.eventTimestamp = eventTimestamp;
  }
}
