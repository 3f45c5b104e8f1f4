package si.quasara.adyen.terminal.transaction;

import java.util.Date;

import si.quasara.adyen.terminal.Status;
import si.quasara.adyen.terminal.common.StringUtils;

/**
 * What every transaction result holds: status, error condition, the raw additional response and
 * the terminal's (POI) transaction id and date.
 */
public abstract class AbstractResult {

	private Status status;
	private ErrorCondition errorCondition;
	private String rawAdditionalResponse;
	private String poiTransactionId;
	private Date poiTransactionDate;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Set only for a failure.
	 */
	public ErrorCondition getErrorCondition() {
		return errorCondition;
	}

	public void setErrorCondition(ErrorCondition errorCondition) {
		this.errorCondition = errorCondition;
	}

	public String getRawAdditionalResponse() {
		return rawAdditionalResponse;
	}

	public void setRawAdditionalResponse(String rawAdditionalResponse) {
		this.rawAdditionalResponse = rawAdditionalResponse;
	}

	public String getPoiTransactionId() {
		return poiTransactionId;
	}

	public void setPoiTransactionId(String poiTransactionId) {
		this.poiTransactionId = poiTransactionId;
	}

	public Date getPoiTransactionDate() {
		return poiTransactionDate;
	}

	public void setPoiTransactionDate(Date poiTransactionDate) {
		this.poiTransactionDate = poiTransactionDate;
	}

	/**
	 * Null when the terminal sent no additional response.
	 */
	public AdditionalResponse getAdditionalResponseObject() {
		return StringUtils.isEmptyOrNull(rawAdditionalResponse) ? null :
				new AdditionalResponse(StringUtils.getKeyValueMap(rawAdditionalResponse));
	}

	/**
	 * Null when the terminal sent no additional response.
	 */
	public AdditionalData getAdditionalData() {
		return StringUtils.isEmptyOrNull(rawAdditionalResponse) ? null :
				new AdditionalData(StringUtils.getKeyValueMap(rawAdditionalResponse));
	}

	public boolean isTerminalBusy() {
		return status == Status.FAILURE && errorCondition == ErrorCondition.BUSY;
	}

	/**
	 * The terminal answered but could not reach the payment host.
	 */
	public boolean isTerminalOffline() {
		return status == Status.FAILURE && errorCondition == ErrorCondition.UNREACHABLE_HOST;
	}

	/**
	 * The terminal refused the request because it was addressed to another terminal id (POIID).
	 */
	public boolean isTerminalIdMissMatch() {
		AdditionalResponse additionalResponse = getAdditionalResponseObject();
		return status == Status.FAILURE && additionalResponse != null
				&& additionalResponse.getMessage() != null && additionalResponse.getMessage().contains("POIID");
	}
}
