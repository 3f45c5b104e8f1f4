/*
 * Abstract persistent case with one joined table per subclass, holding parties, an open/close
 * interval, a priority, and sets of communications, comments, tasks, orders and attachments.
 * Subclasses supply the type and stage. matches gives a case-insensitive text search over several
 * fields. convertTo turns a case into another subclass: it builds a new object, copies the fields,
 * moves the children, saves the new case and deletes the original. Total communication time is
 * summed in SQL rather than from loaded children.
 */
package si.quasara.crm.data.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.Session;
import org.hibernate.annotations.Formula;

import si.quasara.blagajna.attachment.data.Attachment;
import si.quasara.blagajna.attachment.data.HasAttachments;
import si.quasara.blagajna.common.data.DataClassProvider;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.NamedAndDescribedEntity;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class Case extends NamedAndDescribedEntity implements DataClassProvider, HasAttachments {
    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;
    @ManyToOne
    private Party initiator;
    @ManyToOne
    private User caseManager;
    @ManyToOne
    private Party customer;
    @ManyToOne
    private Person contactPerson;
    @Basic
    private String contactPhoneNumber;
    /**
     * Defaults to an interval that starts now and has no end, which means the case is open; the
     * close date is the end of this interval.
     */
    @Embedded
    private DateTimeInterval openDateTimeInterval = new DateTimeInterval(DateUtils.now(), null);
    /**
     * New cases start at LOW priority.
     */
    @Enumerated(EnumType.STRING)
    private CasePriority priority = CasePriority.LOW;
    /**
     * Communications, comments and attachments cascade every operation, so saving or deleting the
     * case saves or deletes them too; tasks and the order sets do not cascade.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "case_id")
    private Set<Communication> communications = new HashSet<>();
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "case_id")
    private Set<CaseComment> comments = new HashSet<>();
    @OneToMany
    @JoinColumn(name = "case_id")
    private Set<Task> tasks = new HashSet<>();
    @ManyToMany
    private Set<PurchaseOrder> purchaseOrders = new HashSet<>();
    @ManyToMany
    private Set<SalesOrder> salesOrders = new HashSet<>();
    @ManyToMany
    private Set<WorkOrder> workOrders = new HashSet<>();
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "case_id")
    private Set<Attachment> attachments = new HashSet<>();

    /**
     * Summed in SQL over the case's communications using only hours, minutes and seconds; e.g.
     * rows of 1 h 2 min and 45 s give 3720 + 45 = 3765. With no communications, SUM yields null.
     */
    @Formula("(SELECT SUM(coalesce(c.duration_seconds,0) + coalesce(c.duration_minutes,0) * 60 + coalesce(c.duration_hours,0) * 3600) FROM communications c WHERE c.case_id=id)")
    private Long communicationDurationInSeconds;

    public Party getInitiator() {
        return initiator;
    }

    public void setInitiator(Party initiator) {
        this.initiator = initiator;
    }

    public User getCaseManager() {
        return caseManager;
    }

    public void setCaseManager(User caseManager) {
        this.caseManager = caseManager;
    }

    public Party getCustomer() {
        return customer;
    }

    public void setCustomer(Party customer) {
        this.customer = customer;
    }

    public Person getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(Person contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }

    public DateTimeInterval getOpenDateTimeInterval() {
        return openDateTimeInterval;
    }

    public void setOpenDateTimeInterval(DateTimeInterval openDateTimeInterval) {
        this.openDateTimeInterval = openDateTimeInterval;
    }

    /**
     * Replaces the whole interval and keeps the current close date; e.g. when there is no interval
     * the close date is null, so the result is (date, null).
     */
    public void setOpenDate(Date date) {
        this.setOpenDateTimeInterval(new DateTimeInterval(date, getCloseDate()));
    }

    public Date getOpenDate() {
        return getOpenDateTimeInterval() == null ? null : getOpenDateTimeInterval().getFromDate();
    }

    /**
     * Rebuilds the interval with the current open date, so the open and close dates always live in
     * one object.
     */
    public void setCloseDate(Date date) {
        this.setOpenDateTimeInterval(new DateTimeInterval(getOpenDate(), date));
    }

    public Date getCloseDate() {
        return getOpenDateTimeInterval() == null ? null : getOpenDateTimeInterval().getToDate();
    }

    public CasePriority getPriority() {
        return priority;
    }

    public void setPriority(CasePriority priority) {
        this.priority = priority;
    }

    public Set<Communication> getCommunications() {
        return communications;
    }

    public Set<CaseComment> getComments() {
        return comments;
    }

    public Set<Task> getTasks() {
        return tasks;
    }

    public Set<PurchaseOrder> getPurchaseOrders() {
        return purchaseOrders;
    }

    public Set<SalesOrder> getSalesOrders() {
        return salesOrders;
    }

    public Set<WorkOrder> getWorkOrders() {
        return workOrders;
    }

    /**
     * Always returns null at this level.
     */
    public Money getGeneratedRevenue() {
        return null;
    }

    public abstract CaseType getType();

    public abstract CaseStage getStage();

    /**
     * Lowercases the query and checks whether it occurs in the name, description, manager
     * username, customer name or contact person name, skipping null references; e.g. "box" matches
     * a customer named "Boxline". The search string must not be null.
     */
    public boolean matches(String searchString) {
        searchString = searchString.toLowerCase();
        return getName() != null && getName().toLowerCase().contains(searchString)
                || getDescription() != null && getDescription().toLowerCase().contains(searchString)
                || getCaseManager() != null && getCaseManager().getUsername().toLowerCase().contains(searchString)
                || getCustomer() != null && getCustomer().getName().toLowerCase().contains(searchString)
                || getContactPerson() != null && getContactPerson().getName().toLowerCase().contains(searchString);
    }

    /**
     * Order matters: the new case is saved before the original is deleted, and the original's
     * collections are emptied first, so its cascading delete does not remove the moved
     * communications, comments and attachments. Type and stage are not copied.
     */
    public Case convertTo(Session session, Class<? extends Case> clazz) {
        Case caze = createNewObject(clazz);
        copyFieldsTo(caze);
        moveChildrenTo(caze);
        caze.save(session);
        this.delete(session);
        return caze;
    }

    /**
     * Needs a concrete class with an accessible no-argument constructor; instantiation failures
     * are rethrown as unchecked RuntimeExceptions.
     */
    private Case createNewObject(Class<? extends Case> clazz) {
        try {
            return clazz.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void copyFieldsTo(Case caze) {
        caze.setName(getName());
        caze.setDescription(getDescription());
        caze.setInitiator(getInitiator());
        caze.setCaseManager(getCaseManager());
        caze.setContactPerson(getContactPerson());
        caze.setCustomer(getCustomer());
        // setOpenDate builds an interval with the new case's null close date, then the next line
        // replaces it with the original's interval object itself, so both cases share one
        // DateTimeInterval instance.
        caze.setOpenDate(getOpenDate());
        caze.setOpenDateTimeInterval(getOpenDateTimeInterval());
        caze.setPriority(getPriority());
    }

    /**
     * Iterates over a copy because moveCommunicationTo removes from the same set, which would
     * otherwise break the iteration.
     */
    private void moveChildrenTo(Case caze) {
        for (Communication communication : new ArrayList<>(getCommunications())) {
            moveCommunicationTo(caze, communication);
        }
        // Every other child set moves by adding all of it to the new case and then clearing this
        // case's set.
        caze.getPurchaseOrders().addAll(getPurchaseOrders());
        getPurchaseOrders().clear();
        caze.getComments().addAll(getComments());
        getComments().clear();
        caze.getSalesOrders().addAll(getSalesOrders());
        getSalesOrders().clear();
        caze.getWorkOrders().addAll(getWorkOrders());
        getWorkOrders().clear();
        caze.getTasks().addAll(getTasks());
        getTasks().clear();
        caze.getAttachments().addAll(getAttachments());
        getAttachments().clear();
    }

    /**
     * Besides moving the communication between sets, this points it at the new case, which also
     * clears any customer stored on the communication.
     */
    private void moveCommunicationTo(Case caze, Communication communication) {
        caze.getCommunications().add(communication);
        communication.setCaze(caze);
        getCommunications().remove(communication);
    }

    @Override
    public Set<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Localized label of the runtime subclass, e.g. the PaymentClaimCase label for a payment-claim
     * case.
     */
    public String getClassType() {
        return I18n.i18n(getClass());
    }

    public Long getCommunicationDurationInSeconds() {
        return communicationDurationInSeconds;
    }

    /**
     * Rounds to the nearest minute and reports 0 when no total was computed; e.g. 89 s gives 1 and
     * 90 s gives 2.
     */
    public Integer getCommunicationDurationInMinutes() {
        return communicationDurationInSeconds == null ? 0 : Math.round(communicationDurationInSeconds / 60f);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
