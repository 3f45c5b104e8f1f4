/*
 * Holds the facts a rule is checked against: a timestamp, user, workstation, optional customer and
 * service points. The shorter constructors chain into the full one. They fill in the current time,
 * User.currentUser() and Workstation.currentWorkstation(), so the context reflects the moment it
 * is built.
 */
package si.quasara.blagajna.rule.data;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;

public class RuleContext {

    private Date timestamp;

    private User user;

    private Workstation workstation;

    private Customer customer;

    private Set<ServicePoint> servicePoints;

    public RuleContext() {
        // The casts select the Party overload. With both arguments null, the customer is null.
        this((Party) null, (Set<ServicePoint>) null);
    }

    public RuleContext(final Party party, final Set<ServicePoint> servicePoints) {
        // A null party gives a null customer, which CustomerClassRule and CustomerRule treat as no
        // match.
        this(party == null ? null : party.getCustomer(), servicePoints);
    }

    public RuleContext(final Customer customer, final Set<ServicePoint> servicePoints) {
        this(new Date(), User.currentUser(), Workstation.currentWorkstation(), customer, servicePoints);
    }

    public RuleContext(final Date timestamp, final User user, final Workstation workstation, final Customer customer, final Set<ServicePoint> servicePoints) {
        this.timestamp = timestamp;
        this.user = user;
        this.workstation = workstation;
        this.customer = customer;
        // Null service points become an immutable empty set, so getServicePoints does not return
        // null.
        this.servicePoints = servicePoints == null ? Collections.<ServicePoint>emptySet() : servicePoints;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public User getUser() {
        return user;
    }

    public Workstation getWorkstation() {
        return workstation;
    }

    public Customer getCustomer() {
        return customer;
    }

    public Set<ServicePoint> getServicePoints() {
        return servicePoints;
    }

}
