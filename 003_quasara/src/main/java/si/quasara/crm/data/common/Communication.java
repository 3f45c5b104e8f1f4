/*
 * Represents one persistent communication that may belong to a case, and exposes it as a CaseEntry
 * so it can be listed with other case entries. Its duration is stored across six columns through a
 * custom Hibernate type, and a formula sums only the seconds, minutes and hours into
 * durationInSeconds. setCaze and setCustomer together keep the customer rule: while the
 * communication is attached to a case, its own customer column stays null and getCustomer reads
 * the customer from the case.
 */
package si.quasara.crm.data.common;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;
import si.quasara.common.util.StringUtils;

@Entity
@I18nName("Communication")
@I18nNamePlural("Communications")
public class Communication extends si.quasara.common.data.Entity implements CaseEntry {

	@Id @GeneratedValue(generator = "mggenerator")
	private Long id;

	/**
	 * This is the same case_id column that Case.communications joins on. setCaze is the only way
	 * it changes here.
	 */
	@ManyToOne
	@JoinColumn(name = "case_id")
	private Case caze;

	/**
	 * Required by the mapping, and set by default to the time the object is constructed.
	 */
	@Basic(optional = false) @Temporal(TemporalType.TIMESTAMP)
	private Date timestamp = new Date();

	@Type(type = "si.quasara.blagajna.common.data.DurationUserType")
	@Columns(columns = {
		@Column(name = "duration_years", nullable = true),
		@Column(name = "duration_months", nullable = true),
		@Column(name = "duration_days", nullable = true),
		@Column(name = "duration_hours", nullable = true),
		@Column(name = "duration_minutes", nullable = true),
		@Column(name = "duration_seconds", nullable = true)
	})
	private Duration duration;

    /**
     * Example: 1h 5m 10s gives 3600 + 300 + 10 = 3910. Null parts count as 0, and days, months and
     * years are ignored.
     */
    @Formula("(" +
            "coalesce(duration_seconds,0) + " +
            "coalesce(duration_minutes,0) * 60 + " +
            "coalesce(duration_hours,0) * 3600" +
            ")")
	private Long durationInSeconds;

	@ManyToOne
	@I18nName("Initiator")
	private Party initiator;

    @ManyToOne
	@I18nName("Recipient")
	private Party recipient;

	@ManyToOne
	@I18nName("Customer")
	private Party customer;

	@Enumerated(EnumType.STRING)
	@I18nName("Type")
	private CommunicationType type = CommunicationType.PHONE_CALL;

	@Basic
	private String transcript;

	@OneToMany(cascade = CascadeType.ALL)
	@JoinColumn(name = "communication_id")
	private Set<Task> tasks = new HashSet<>();

    @Basic
    private String contact;

	@Nullable
	public Party getInitiator() {
		return initiator;
	}

	public void setInitiator(final Party initiator) {
		this.initiator = initiator;
	}

	@Nullable
	public Party getRecipient() {
		return recipient;
	}

	public void setRecipient(final Party recipient) {
		this.recipient = recipient;
	}

	/**
	 * Returns 0 while the formula field is null, for example on an instance that has not been
	 * loaded from the database.
	 */
	public long getDurationInSeconds() {
		return durationInSeconds == null ? 0 : durationInSeconds;
	}

	public CommunicationType getType() {
		return type;
	}

	public void setType(final CommunicationType type) {
		this.type = type;
	}

	public String getTranscript() {
		return transcript;
	}

	public void setTranscript(final String transcript) {
		this.transcript = transcript;
	}

	public Set<Task> getTasks() {
		return tasks;
	}

	public Case getCaze() {
		return caze;
	}

	/**
	 * Attaching to a case clears the direct customer, so getCustomer falls back to the case.
	 * Detaching with null leaves the customer field as it is.
	 */
	public void setCaze(final Case caze) {
		this.caze = caze;
		if (caze != null) {
			setCustomer(null);
		}
	}

	// Falls back to the case's customer when none is set directly.
	@Nullable
	public Party getCustomer() {
		if (customer == null) {
			return getCaze() == null ? null : getCaze().getCustomer();
		} else {
			return customer;
		}
	}

	// While attached to a case, the customer is taken from the case and must match it.
	public void setCustomer(@Nullable final Party customer) {
        // When no case is attached, any value is stored, including null.
        if (caze == null) {
            this.customer = customer;
        } else {
            // A customer equal to the case's customer is accepted but stored as null, and
            // getCustomer still returns it through the case. A different customer throws
            // UserException.
            if (customer != null && ! customer.equals(caze.getCustomer())) {
                throw new UserException("Stranka, določena na komunikaciji, mora biti enaka kot stranka na zadevi.");
            } else {
                this.customer = null;
            }
        }
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(final Date timestamp) {
		this.timestamp = timestamp;
	}

	public Duration getDuration() {
		return duration;
	}

	public void setDuration(final Duration duration) {
		this.duration = duration;
	}

	@Override
	public String getEntryType() {
		// Returns the localized class name, so every communication has the same entry type.
		return I18n.i18n(Communication.class);
	}

	@Override
	public Date getEntryTimestamp() {
		return getTimestamp();
	}

	@Override
	public Party getEntryUserParty() {
		// Returns the initiator only when it has a user. Otherwise it returns the recipient, which
		// may itself be null.
		final Party initiator = getInitiator();
        if (initiator == null) {
            return getRecipient();
        }
		return initiator.getUser() == null ? getRecipient() : initiator;
	}

	@Override
	public String getEntryDescription() {
		return getTranscript();
	}

	@Override
	public Class getDataClass() {
		return Communication.class;
	}

	@Override
	public Party getAssigneeParty() {
		return null;
	}

	public Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

    public void setContact(final String contact) {
        this.contact = contact;
    }

    public String getContact() {
        // Never returns null, because a null contact comes back as an empty string.
        return StringUtils.emptyIfNull(contact);
    }

}
