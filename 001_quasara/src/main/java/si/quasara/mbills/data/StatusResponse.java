/*
 * The common answer of the transaction calls, read from JSON with unknown properties ignored.
 */
package si.quasara.mbills.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusResponse {
	private String transactionId;
	/**
	 * The raw numeric code, which TransactionStatus.valueForXmlCode maps to a status; a missing
	 * value reads as 0, which is the ACCEPTED code.
	 */
	private int status;
	private String statusDescription;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}
}
