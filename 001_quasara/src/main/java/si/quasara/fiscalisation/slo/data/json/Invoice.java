/*
 * An invoice issued at a device, adding the issue time, the numbering, the identifier, the
 * operator and a protected id to the shared fields. The constructor sets the required values, and
 * setters add the foreign operator flag, the referenced invoices and notes.
 */
package si.quasara.fiscalisation.slo.data.json;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Invoice extends AbstractInvoice {
	/**
	 * Written with the shared local date-time pattern in the Ljubljana zone.
	 */
	@JsonProperty("IssueDateTime")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = DATE_TIME_PATTERN, timezone = TIME_ZONE)
	private Date issueDateTime;
	@JsonProperty("NumberingStructure")
	private NumberingStructure numberingStructure;
	@JsonProperty("InvoiceIdentifier")
	private InvoiceIdentifier invoiceIdentifier;
	/**
	 * A Long, so it may be null when no operator tax number is given.
	 */
	@JsonProperty("OperatorTaxNumber")
	private Long operatorTaxNumber;
	/**
	 * Stays null until setForeignOperator is called.
	 */
	@JsonProperty("ForeignOperator")
	private Boolean foreignOperator;
	@JsonProperty("ProtectedID")
	private String protectedId;
	/**
	 * A primitive boolean, so it always has a value, false unless the constructor is told
	 * otherwise.
	 */
	@JsonProperty("SubsequentSubmit")
	private boolean subsequentSubmit;
	/**
	 * Holds the list passed to setReferenceInvoices as given; it is null until that setter is
	 * called.
	 */
	@JsonProperty("ReferenceInvoice")
	private List<ReferenceInvoice> referenceInvoices;
	@JsonProperty("SpecialNotes")
	private String specialNotes;

	public Invoice(long taxNumber, Date issueDateTime, BigDecimal invoiceAmount, NumberingStructure numberingStructure,
	               InvoiceIdentifier invoiceIdentifier, Long operatorTaxNumber, String protectedId, boolean subsequentSubmit) {
		super(taxNumber, invoiceAmount);
		this.issueDateTime = issueDateTime;
		this.numberingStructure = numberingStructure;
		this.invoiceIdentifier = invoiceIdentifier;
		this.operatorTaxNumber = operatorTaxNumber;
		this.protectedId = protectedId;
		this.subsequentSubmit = subsequentSubmit;
	}

	public void setForeignOperator(boolean foreignOperator) {
		this.foreignOperator = foreignOperator;
	}

	public void setReferenceInvoices(List<ReferenceInvoice> referenceInvoices) {
		this.referenceInvoices = referenceInvoices;
	}

	public void setSpecialNotes(String specialNotes) {
		this.specialNotes = specialNotes;
	}
}
