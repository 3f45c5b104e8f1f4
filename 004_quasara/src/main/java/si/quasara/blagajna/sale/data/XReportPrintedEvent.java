/*
 * Records an event tying a timestamp to a sales interval and a user, persisted as an entity with a
 * generated id. Only the id has a setter, so the other three values are fixed at construction. The
 * interval and the user are fetched lazily, while the entity itself is loaded without a Hibernate
 * proxy.
 */
package si.quasara.blagajna.sale.data;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Proxy;

import si.quasara.blagajna.user.data.User;

@Entity
@Proxy (lazy = false)
public class XReportPrintedEvent extends si.quasara.common.data.Entity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    @Basic
    private Date timestamp;

    @ManyToOne (fetch = FetchType.LAZY)
    private SalesInterval salesInterval;

    @ManyToOne (fetch = FetchType.LAZY)
    private User user;

    // No-argument constructor for the persistence provider, which creates the instance before
    // filling its fields from a row.
    protected XReportPrintedEvent() {
    }

    public XReportPrintedEvent(Date timestamp, SalesInterval salesInterval, User user) {
        this.timestamp = timestamp;
        this.salesInterval = salesInterval;
        this.user = user;
    }

    /**
     * GETTERS AND SETTERS.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    public SalesInterval getSalesInterval() {
        return salesInterval;
    }

    public User getUser() {
        return user;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
