/*
 * Describes one maintenance contract: its validity period, payment frequency, type, optional
 * charging period and invoice date. The setters for the validity interval, frequency and type
 * reject missing values with FieldRequiredException, matching the non-null columns. isValid tells
 * whether the current moment falls within the validity period.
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
	public class MaintenanceContract extends DescribedEntity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	/**
	 * Mapped to from_date and to_date; only from_date is declared non-null.
	 */
	@Embedded
	@AttributeOverrides({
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

	/**
	 * Both charging columns are nullable and the setter accepts null, so a contract need not have
	 * a charging period.
	 */
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "fromDate", column = @Column(name = "charging_from_date", nullable = true)),
		@AttributeOverride(name = "toDate", column = @Column(name = "charging_to_date", nullable = true))
	})
	private DateInterval chargingDateInterval;

	/**
	 * Stored as a date only, so any time of day is dropped when the contract is saved.
	 */
	@Temporal(TemporalType.DATE)
	private Date invoiceDate;

	public DateInterval getValidityDateInterval() {
		return validityDateInterval;
	}

	public void setValidityDateInterval(DateInterval validityDateInterval) {
		// Both a null interval and an interval without a start date are rejected, because
		// from_date cannot be null in the table.
		if (validityDateInterval == null || validityDateInterval.getFromDate() == null) {
			throw new FieldRequiredException(MaintenanceContract.class, "validityDateInterval"); 
		}
		this.validityDateInterval = validityDateInterval;
	}

	public MaintenanceContractFrequency getPaymentFrequency() {
		return paymentFrequency;
	}

	public void setPaymentFrequency(MaintenanceContractFrequency paymentFrequency) {
		if (paymentFrequency == null) {
			throw new FieldRequiredException(MaintenanceContract.class, "paymentFrequency"); 
		}
		this.paymentFrequency = paymentFrequency;
	}

	public MaintenanceContractType getType() {
		return type;
	}

	public void setType(MaintenanceContractType type) {
		if (type == null) {
			throw new FieldRequiredException(MaintenanceContract.class, "type"); 
		}
		this.type = type;
	}

	public DateInterval getChargingDateInterval() {
		return chargingDateInterval;
	}

	public void setChargingDateInterval(DateInterval chargingDateInterval) {
		this.chargingDateInterval = chargingDateInterval;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * A contract with no validity interval yet, as a new instance has, counts as valid; otherwise
	 * the current moment is checked against the interval.
	 */
	public boolean isValid() {
		return getValidityDateInterval() == null || getValidityDateInterval().contains(new Date());
	}

}
