/*
 * Persists a maintenance contract: its validity period, payment frequency, contract type, an
 * optional charging period and an invoice date. The setters reject missing required values with
 * FieldRequiredException. isValid checks the contract against the current time, and
 * isRentalMaintenanceContractType groups the two rental types.
 */
package si.quasara.blagajna.party.data.common;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import si.quasara.common.FieldRequiredException;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DescribedEntity;

@Entity
public class MaintenanceContract extends DescribedEntity
{
    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    @Embedded
    @AttributeOverrides(
    {
        // The start date column is NOT NULL, while the end date may be null.
        @AttributeOverride(name = "fromDate", column = @Column(name = "from_date", nullable = false)),
        @AttributeOverride(name = "toDate", column = @Column(name = "to_date"))
    })
    private DateInterval validityDateInterval;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private MaintenanceContractFrequency paymentFrequency;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private MaintenanceContractType type;

    @Embedded
    @AttributeOverrides(
    {
        @AttributeOverride(name = "fromDate", column = @Column(name = "charging_from_date", nullable = true)),
        @AttributeOverride(name = "toDate", column = @Column(name = "charging_to_date", nullable = true))
    })
    private DateInterval chargingDateInterval;

    @Temporal(TemporalType.DATE)
    private Date invoiceDate;

    public DateInterval getValidityDateInterval()
    {
        return validityDateInterval;
    }

    public void setValidityDateInterval(DateInterval dateInterval)
    {
        // Requires both an interval and its start date; an interval with only an end date is
        // rejected.
        if (dateInterval == null || dateInterval.getFromDate() == null)
            throw new FieldRequiredException(MaintenanceContract.class, "validityDateInterval");
        this.validityDateInterval = dateInterval;
    }

    public MaintenanceContractFrequency getPaymentFrequency()
    {
        return paymentFrequency;
    }

    public void setPaymentFrequency(MaintenanceContractFrequency paymentFrequency)
    {
        // Rejects null; the column is also NOT NULL in the database.
        if (paymentFrequency == null)
            throw new FieldRequiredException(MaintenanceContract.class, "paymentFrequency");
        this.paymentFrequency = paymentFrequency;
    }

    public MaintenanceContractType getType()
    {
        return type;
    }

    public void setType(MaintenanceContractType type)
    {
        if (type == null)
            throw new FieldRequiredException(MaintenanceContract.class, "type");
        this.type = type;
    }

    public DateInterval getChargingDateInterval()
    {
        return this.chargingDateInterval;
    }

    /**
     * Accepts null, since both charging columns are nullable.
     */
    public void setChargingDateInterval(DateInterval chargingDateInterval)
    {
        this.chargingDateInterval = chargingDateInterval;
    }

    public Date getInvoiceDate()
    {
        return this.invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate)
    {
        this.invoiceDate = invoiceDate;
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public boolean isValid()
    {
        // A contract with no validity interval counts as valid. Otherwise validity depends on
        // whether the interval contains the present moment.
        return getValidityDateInterval() == null || getValidityDateInterval().contains(new Date());
    }

    public boolean isRentalMaintenanceContractType() {
        // Throws NullPointerException if the type was never set.
        return getType().equals(MaintenanceContractType.NAJEM_PROGRAMA) || getType().equals(MaintenanceContractType.NAJEM_PROGRAMA_IN_OPREME);
    }
}
