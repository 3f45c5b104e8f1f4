/*
 * Represents an abstract, persistent case, with subclasses choosing its type and stage. It links
 * parties, a manager, orders and child records (communications, comments, tasks and attachments),
 * and offers a case-insensitive text search. convertTo changes a case into another subclass in
 * four steps: it creates the new instance, copies the scalar fields, moves every child collection,
 * then saves the new case and deletes the old one in the given Hibernate session. The total
 * communication duration is computed in SQL through a formula rather than stored.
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
import si.quasara.blagajna.party.data.common.QuasaraCustomer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.ProgramInUse;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.NamedAndDescribedEntity;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;

/**
 * JOINED inheritance gives each subclass its own table, joined to this base table by id, so
 * changing a case's subclass needs a new row, which is why convertTo builds a new object.
 */
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class Case extends NamedAndDescribedEntity
    implements DataClassProvider, HasAttachments {

	@Id @GeneratedValue(generator = "mggenerator")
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

    @Basic
    private String contactEmail;

	/**
	 * The interval starts at construction time with no end date, so getCloseDate returns null
	 * until setCloseDate is called.
	 */
	@Embedded
	private DateTimeInterval openDateTimeInterval = new DateTimeInterval(DateUtils.now(), null);

    @Enumerated(EnumType.STRING)
	private CasePriority priority = CasePriority.LOW;

    /**
     * Communication.caze maps the same case_id column, so both sides must agree. Cascade ALL saves
     * and deletes communications together with the case.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "case_id")
	private Set<Communication> communications = new HashSet<>();

    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "case_id")
    private Set<CaseComment> comments = new HashSet<>();

    /**
     * Unlike communications, comments and attachments, tasks have no cascade, so they are
     * persisted on their own.
     */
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
     * Sums each linked communication's seconds, minutes and hours, with null parts taken as 0.
     * Day, month and year columns are ignored. Example: 1h 2m 30s gives 3600 + 120 + 30 = 3750.
     * SUM yields null when the case has no communications, so the field can be null.
     */
    @Formula("(" +
        "SELECT SUM(" +
        "coalesce(c.duration_seconds,0) + " +
        "coalesce(c.duration_minutes,0) * 60 + " +
        "coalesce(c.duration_hours,0) * 3600" +
        ") FROM communications c WHERE c.case_id=id" +
        ")")
    private Long communicationDurationInSeconds;

    public Party getInitiator() {
        return initiator;
    }

    public void setInitiator(final Party initiator) {
        this.initiator = initiator;
    }

    public User getCaseManager() {
        return caseManager;
    }

    public void setCaseManager(final User caseManager) {
        this.caseManager = caseManager;
    }

    public Party getCustomer() {
        return customer;
    }

    public void setCustomer(final Party customer) {
        this.customer = customer;
    }

    public Person getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(final Person contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public void setContactPhoneNumber(final String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }

    public DateTimeInterval getOpenDateTimeInterval() {
        return openDateTimeInterval;
    }

    public void setOpenDateTimeInterval(final DateTimeInterval openDateTimeInterval) {
        this.openDateTimeInterval = openDateTimeInterval;
    }

    /**
     * The interval is replaced rather than changed in place, and the current close date is kept.
     * setCloseDate likewise keeps the open date.
     */
    public void setOpenDate(final Date date) {
        setOpenDateTimeInterval(new DateTimeInterval(date, getCloseDate()));
    }

    /**
     * Returns null when the interval is null. getCloseDate is guarded the same way.
     */
    public Date getOpenDate() {
        return getOpenDateTimeInterval() == null ? null : getOpenDateTimeInterval().getFromDate();
    }

    public void setCloseDate(final Date date) {
        setOpenDateTimeInterval(new DateTimeInterval(getOpenDate(), date));
    }

    public Date getCloseDate() {
        return getOpenDateTimeInterval() == null ? null : getOpenDateTimeInterval().getToDate();
    }

    public CasePriority getPriority() {
        return priority;
    }

    public void setPriority(final CasePriority priority) {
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

    public Money getGeneratedRevenue() {
		return null;
	}

    public abstract CaseType getType();

    public abstract CaseStage getStage();

	/**
	 * Matching is a case-insensitive substring test: "ana" matches a customer named "Banana". Null
	 * fields are skipped. The manager is matched by username and the other parties by name.
	 * searchString must not be null, because it is lowercased first.
	 */
	public boolean matches(String searchString) {
		searchString = searchString.toLowerCase();
		return
				(getName() != null && getName().toLowerCase().contains(searchString)) ||
				(getDescription() != null && getDescription().toLowerCase().contains(searchString)) ||
				(getCaseManager() != null && getCaseManager().getUsername().toLowerCase().contains(searchString)) ||
				(getCustomer() != null && getCustomer().getName().toLowerCase().contains(searchString)) ||
				(getContactPerson() != null && getContactPerson().getName().toLowerCase().contains(searchString));
	}

    /**
     * Children are moved before the save so that the new case's cascades persist them. The old
     * case's collections are cleared before its delete, so that delete does not cascade to the
     * moved communications, comments and attachments.
     */
    public Case convertTo(final Session session, final Class<? extends Case> clazz) {
        final Case caze = createNewObject(clazz);
        copyFieldsTo(caze);
        moveChildrenTo(caze);
        caze.save(session);
        this.delete(session);
        return caze;
    }

    /**
     * Uses reflection, so the target class needs an accessible no-argument constructor. Checked
     * reflection exceptions are rethrown as RuntimeException.
     */
    private Case createNewObject(final Class<? extends Case> clazz) {
        try {
            return clazz.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The id is not copied, so the new case gets a generated one. setOpenDateTimeInterval runs
     * after setOpenDate and overwrites it, which leaves the new case holding the same interval
     * object as this case.
     */
    private void copyFieldsTo(final Case caze) {
        caze.setName(this.getName());
        caze.setDescription(this.getDescription());
        caze.setInitiator(this.getInitiator());
        caze.setCaseManager(this.getCaseManager());
        caze.setContactPerson(this.getContactPerson());
        caze.setContactPhoneNumber(this.getContactPhoneNumber());
        caze.setContactEmail(this.getContactEmail());
        caze.setCustomer(this.getCustomer());
        caze.setOpenDate(this.getOpenDate());
        caze.setOpenDateTimeInterval(this.getOpenDateTimeInterval());
        caze.setPriority(this.getPriority());
    }

    private void moveChildrenTo(final Case caze) {
        // Iterates over a copy because moveCommunicationTo removes from this set during the loop.
        // Communications are moved one by one so that each back-reference is updated. The other
        // collections are moved in bulk with addAll followed by clear.
        for (final Communication communication : new ArrayList<>(this.getCommunications())) {
            moveCommunicationTo(caze, communication);
        }
        caze.getPurchaseOrders().addAll(this.getPurchaseOrders());
        this.getPurchaseOrders().clear();
        caze.getComments().addAll(this.getComments());
        this.getComments().clear();
        caze.getSalesOrders().addAll(this.getSalesOrders());
        this.getSalesOrders().clear();
        caze.getWorkOrders().addAll(this.getWorkOrders());
        this.getWorkOrders().clear();
        caze.getTasks().addAll(this.getTasks());
        this.getTasks().clear();
        caze.getAttachments().addAll(this.getAttachments());
        this.getAttachments().clear();
    }

    /**
     * setCaze also clears the communication's own customer, so afterwards it reports the new
     * case's customer.
     */
    private void moveCommunicationTo(final Case caze, final Communication communication) {
        caze.getCommunications().add(communication);
        communication.setCaze(caze);
        getCommunications().remove(communication);
    }

    @Override
    public Set<Attachment> getAttachments() {
        return attachments;
    }

    public String getClassType() {
    	return I18n.i18n(getClass());
    }

    public Long getCommunicationDurationInSeconds() {
        return communicationDurationInSeconds;
    }

    /**
     * Rounds to the nearest minute using float division: 90 s gives 1.5, which rounds to 2, and 89
     * s gives about 1.48, which rounds to 1. A null total gives 0.
     */
    public Integer getCommunicationDurationInMinutes() {
	    return communicationDurationInSeconds == null
            ? 0
            : Math.round(communicationDurationInSeconds / 60f);
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    /**
     * Returns null when the case has no customer. getProgramInUse follows this and also returns
     * null.
     */
    public QuasaraCustomer getQuasaraCustomer() {
        return customer == null
            ? null
            : customer.getQuasaraCustomer();
    }

    public ProgramInUse getProgramInUse() {
	    final QuasaraCustomer quasaraCustomer = getQuasaraCustomer();
	    return quasaraCustomer == null
            ? null
            : quasaraCustomer.getProgramInUse();
    }

    /**
     * Unlike the getters above, this one returns an empty string instead of null when there is no
     * customer.
     */
    public String getProgramVersionNumbers() {
        final QuasaraCustomer quasaraCustomer = getQuasaraCustomer();
        return quasaraCustomer == null
            ? ""
            : quasaraCustomer.getProgramVersionNumbers();
    }

    // Case number shown to users is derived from the id.
    public String getCaseId() {
        // Integer division drops the last three digits, so id 123456 gives "123". A case not yet
        // saved gives an empty string.
        return id != null
            ? String.valueOf(id / 1000L)
            : "";
    }

    // Derived from the id, so there is nothing to store.
    public void setCaseId(String caseId) {}

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(final String contactEmail) {
        this.contactEmail = contactEmail;
    }
}
