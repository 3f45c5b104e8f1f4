/*
 * Invoice, set and serial number of a sales book invoice, all kept and sent as strings.
 */
package si.quasara.fiscalisation.slo.data.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SalesBookIdentifier {
	@JsonProperty("InvoiceNumber")
	private String invoiceNumber;
	@JsonProperty("SetNumber")
	private String setNumber;
	@JsonProperty("SerialNumber")
	private String serialNumber;

	public SalesBookIdentifier(String invoiceNumber, String setNumber, String serialNumber) {
		this.invoiceNumber = invoiceNumber;
		this.setNumber = setNumber;
		this.serialNumber = serialNumber;
	}
}
