/*
 * Points at an earlier invoice by its identifier and issue time. The time is formatted with the
 * same pattern and zone as an invoice's IssueDateTime, so the two compare as equal text.
 */
package si.quasara.fiscalisation.slo.data.json;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ReferenceInvoice {
	@JsonProperty("ReferenceInvoiceIdentifier")
	private InvoiceIdentifier referenceInvoiceIdentifier;
	@JsonProperty("ReferenceInvoiceIssueDateTime")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = AbstractInvoice.DATE_TIME_PATTERN, timezone = AbstractInvoice.TIME_ZONE)
	private Date referenceInvoiceIssueDateTime;

	public ReferenceInvoice(InvoiceIdentifier referenceInvoiceIdentifier, Date referenceInvoiceIssueDateTime) {
		this.referenceInvoiceIdentifier = referenceInvoiceIdentifier;
		this.referenceInvoiceIssueDateTime = referenceInvoiceIssueDateTime;
	}
}
