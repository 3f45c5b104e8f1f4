/*
 * Persistent record of an event of a given type raised by one workstation, carrying an optional
 * serializable payload and the time it was created. isMine tells whether the current workstation
 * raised the event, and the organization unit is read through the workstation.
 */
package si.quasara.blagajna.common.data;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;

@Entity
public class BroadcastEvent extends si.quasara.common.data.Entity {
    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Workstation workstation;
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private BroadcastEventType type;
    /**
     * Stored as a single basic column, which is why the payload must be Serializable.
     */
    @Basic
    private Serializable data;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date timestamp = new Date();

    public BroadcastEvent() {
    }

    public BroadcastEvent(Workstation workstation, BroadcastEventType type, Serializable data) {
        setWorkstation(workstation);
        setType(type);
        setData(data);
    }

    public Workstation getWorkstation() {
        return workstation;
    }

    public void setWorkstation(Workstation workstation) {
        this.workstation = workstation;
    }

    public BroadcastEventType getType() {
        return type;
    }

    public void setType(BroadcastEventType type) {
        this.type = type;
    }

    /**
     * Returned as Object, although only Serializable values can be set.
     */
    public Object getData() {
        return data;
    }

    public void setData(Serializable data) {
        this.data = data;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String toString() {
        // getClass() prints as "class" followed by the full class name.
        return getClass() + " (" + getTimestamp() + " " + getWorkstation() + " " + getType() + " " + getData() + ")";
    }

    public boolean isMine() {
        // Throws NullPointerException if no workstation is set.
        return workstation.equals(Workstation.currentWorkstation());
    }

    public Party getOrganizationUnit() {
        return getWorkstation().getOrganizationUnit();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
