/*
 * Stores one fiscalisation record for an invoice: when it happened, the tax reference obtained,
 * whether it was sent late, and its kind. Events sort by timestamp, with the inherited guid
 * breaking ties. The kind is kept as an enum name in the inherited zzString1 field rather than in
 * a column of its own.
 */
package si.quasara.blagajna.order.data.event;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Index;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.util.StringUtils;

@Entity
public class FiscalisationEvent extends si.quasara.common.data.Entity implements Comparable<FiscalisationEvent> {

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @Index(name = "fiscalisation_events_invoice_id_index")
    private Invoice invoice;
    /**
     * Defaults to the moment the object is created; the constructors do not change it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date timestamp = new Date();
    @Basic(optional = false)
    private String taxReference;
    @Basic(optional = false)
    private boolean delayed;

    /**
     * Leaves taxReference null and the type unset, which getType reports as REGULAR.
     */
    public FiscalisationEvent() {
    }

    public FiscalisationEvent(Invoice invoice, String taxReference, boolean delayed, FiscalisationEventType eventType) {
        this.invoice = invoice;
        this.taxReference = taxReference;
        this.delayed = delayed;
        setFiscalisationEventType(eventType);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getTaxReference() {
        return taxReference;
    }

    public void setTaxReference(String taxReference) {
        this.taxReference = taxReference;
    }

    public boolean isDelayed() {
        return delayed;
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    @Override
    public int compareTo(FiscalisationEvent o) {
        // Equal timestamps fall through to a guid comparison, so sort order stays fixed among
        // events recorded in the same millisecond.
        int compare = getTimestamp().compareTo(o.getTimestamp());
        if (compare != 0) {
            return compare;
        }
        compare = getGuid().compareTo(o.getGuid());
        return compare;
    }

    public FiscalisationEventType getType() {
        // Null or empty text means REGULAR, covering records whose type was never set. Any other
        // text must be an exact constant name, or valueOf throws IllegalArgumentException.
        if(StringUtils.isEmptyOrNull(zzString1)) {
            return FiscalisationEventType.REGULAR;
        }
        return FiscalisationEventType.valueOf(zzString1);
    }

    public void setFiscalisationEventType(FiscalisationEventType eventType) {
        // A null type fails here with a NullPointerException, including when it is passed to the
        // four-argument constructor.
        zzString1 = eventType.name();
    }
}
