/*
 * Business premise id, electronic device id and invoice number that identify an invoice, all as
 * strings; ReferenceInvoice reuses it to point at an earlier invoice.
 */
package si.quasara.fiscalisation.slo.data.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InvoiceIdentifier {
	@JsonProperty("BusinessPremiseID")
	private String businessPremiseId;
	@JsonProperty("ElectronicDeviceID")
	private String electronicDeviceId;
	@JsonProperty("InvoiceNumber")
	private String invoiceNumber;

	public InvoiceIdentifier(String businessPremiseId, String electronicDeviceId, String invoiceNumber) {
		this.businessPremiseId = businessPremiseId;
		this.electronicDeviceId = electronicDeviceId;
		this.invoiceNumber = invoiceNumber;
	}
}
