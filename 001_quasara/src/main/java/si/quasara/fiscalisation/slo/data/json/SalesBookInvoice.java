/*
 * Adds the issue date, the sales book numbers and the business premise id to the shared fields,
 * all set once in the constructor.
 */
package si.quasara.fiscalisation.slo.data.json;

import java.math.BigDecimal;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An invoice written in a pre-numbered sales book while fiscalisation was not possible.
 */
public class SalesBookInvoice extends AbstractInvoice {
	/**
	 * Only the date is sent, taken in the Ljubljana zone: 23:30 UTC on the 1st in summer (UTC+2)
	 * is written as the 2nd.
	 */
	@JsonProperty("IssueDate")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd", timezone = TIME_ZONE)
	private Date issueDate;
	@JsonProperty("SalesBookIdentifier")
	private SalesBookIdentifier salesBookIdentifier;
	@JsonProperty("BusinessPremiseID")
	private String businessPremiseId;

	public SalesBookInvoice(long taxNumber, Date issueDate, BigDecimal invoiceAmount,
	                        SalesBookIdentifier salesBookIdentifier, String businessPremiseId) {
		super(taxNumber, invoiceAmount);
		this.issueDate = issueDate;
		this.salesBookIdentifier = salesBookIdentifier;
		this.businessPremiseId = businessPremiseId;
	}
}
