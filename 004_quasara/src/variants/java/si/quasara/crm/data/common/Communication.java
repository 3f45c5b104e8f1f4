/*
 * A recorded contact on a case, such as a call or an email, with a timestamp, duration, parties,
 * transcript and follow-up tasks. While it has no case its customer is stored directly; once a
 * case is set the customer is taken from the case, and setCustomer rejects a customer that differs
 * from the case's. As a case entry it picks its author from the initiator or the recipient.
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

@I18nName("Communication")
@I18nNamePlural("Communications")
@Entity
public class Communication extends si.quasara.common.data.Entity implements CaseEntry {
    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;
    @ManyToOne
    @JoinColumn(name = "case_id")
    private Case caze;
    /**
     * Defaults to the moment of construction and, unlike Task's creation time, is not truncated.
     */
    @Basic(optional = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date timestamp = new Date();
    /**
     * A custom Hibernate user type spreads the duration over six nullable columns, from years down
     * to seconds.
     */
    @Type(type = "si.quasara.blagajna.common.data.DurationUserType")
    @Columns(columns = {
            @Column(name = "duration_years", nullable = true),
            @Column(name = "duration_months", nullable = true),
            @Column(name = "duration_days", nullable = true),
            @Column(name = "duration_hours", nullable = true),
            @Column(name = "duration_minutes", nullable = true),
            @Column(name = "duration_seconds", nullable = true),
    })
    private Duration duration;

    /**
     * Only hours, minutes and seconds count, as in the case-level total; e.g. 2 min 30 s gives
     * 150, and days or larger units are ignored.
     */
    @Formula("(coalesce(duration_seconds,0) + coalesce(duration_minutes,0) * 60 + coalesce(duration_hours,0) * 3600)")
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
    /**
     * New communications default to PHONE_CALL.
     */
    @Enumerated(EnumType.STRING)
    @I18nName("Type")
    private CommunicationType type = CommunicationType.PHONE_CALL;
    @Basic
    private String transcript;
    /**
     * Tasks link through communication_id and cascade every operation from the communication.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "communication_id")
    private Set<Task> tasks = new HashSet<>();

    @Nullable
    public Party getInitiator() {
        return initiator;
    }

    public void setInitiator(Party initiator) {
        this.initiator = initiator;
    }

    @Nullable
    public Party getRecipient() {
        return recipient;
    }

    public void setRecipient(Party recipient) {
        this.recipient = recipient;
    }

    /**
     * A null computed value, as on an object not loaded from the database, reads as 0.
     */
    public long getDurationInSeconds() {
        return durationInSeconds == null ? 0l : durationInSeconds;
    }

    public CommunicationType getType() {
        return type;
    }

    public void setType(CommunicationType type) {
        this.type = type;
    }

    public String getTranscript() {
        return transcript;
    }

    public void setTranscript(String transcript) {
        this.transcript = transcript;
    }

    public Set<Task> getTasks() {
        return tasks;
    }

    public Case getCaze() {
        return caze;
    }

    /**
     * Attaching to a case clears any stored customer so that getCustomer falls back to the case's
     * customer; detaching with null keeps the stored value, which is null after an earlier attach.
     */
    public void setCaze(Case caze) {
        this.caze = caze;
        if (caze != null) {
            setCustomer(null);
        }
    }

    /**
     * Falls back to the case's customer when none is stored, and returns null when both are
     * missing.
     */
    @Nullable
    public Party getCustomer() {
        if (customer == null) {
            if (getCaze() == null) return null;
            return getCaze().getCustomer();
        }
        return customer;
    }

    /**
     * Without a case the value is stored. With a case, a non-null customer that is not equal to
     * the case's customer throws UserException, while a matching or null one clears the field;
     * e.g. with case customer A, setCustomer(A) stores null and setCustomer(B) throws.
     */
    public void setCustomer(@Nullable Party customer) {
        if (caze == null) {
            this.customer = customer;
        } else if (customer != null && !customer.equals(caze.getCustomer())){
            throw new UserException("Stranka, določena na komunikaciji, mora biti enaka kot stranka na zadevi.");
        } else {
            this.customer = null;
        }
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    @Override
    public String getEntryType() {
        return I18n.i18n(Communication.class);
    }

    @Override
    public Date getEntryTimestamp() {
        return getTimestamp();
    }

    /**
     * Prefers the initiator only when it is linked to a user; otherwise, including when the
     * initiator is null, the recipient is returned, and it may itself be null.
     */
    @Override
    public Party getEntryUserParty() {
        Party initiator = getInitiator();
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

    /**
     * Communications have no assignee, so this always returns null.
     */
    @Override
    public Party getAssigneeParty() {
        return null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // the caller id is kept in the base entity's generic string column
    public void setCallerId(String callerId) {
        zzString1 = callerId;
    }

    /**
     * An unset caller id reads as an empty string, not null.
     */
    public String getCallerId() {
        return zzString1 == null ? "" : zzString1;
    }
}
