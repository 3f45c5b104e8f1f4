/*
 * An immutable service id is given at construction, and every other field starts null until a
 * converter calls its setter. Boxed types (Boolean, Integer) keep the difference between "not
 * reported" and a real false or zero, so readers must expect null on any getter, including on a
 * success that omitted some device data. There are no checks between status and the other fields,
 * so a caller decides which fields to read from getResponseStatus.
 */
package si.quasara.adyen.terminal.transaction;

import si.quasara.adyen.terminal.Status;

/**
 * The terminal's answer to a diagnosis request, labelled with the service id it was asked under.
 * On success the device data is set; on failure the error condition and message.
 */
public class Diagnosis {

	/**
	 * Final and set by the constructor alone, so the label under which the request was sent stays
	 * fixed however the answer is filled in.
	 */
	private final String serviceId;
	private Status responseStatus;
	private PrinterStatus printerStatus;
	private GlobalStatus globalStatus;
	/**
	 * Boxed so that it can stay null when the terminal's answer carried no communication state.
	 */
	private Boolean communicationOk;
	private Integer batteryLevelPercentage;
	private String storeId;
	private String terminalId;
	private String merchantAccount;
	private TerminalApiConnectionTest connectionTest;
	private ErrorCondition errorCondition;
	private String errorMessage;

	public Diagnosis(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public Status getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(Status responseStatus) {
		this.responseStatus = responseStatus;
	}

	public PrinterStatus getPrinterStatus() {
		return printerStatus;
	}

	public void setPrinterStatus(PrinterStatus printerStatus) {
		this.printerStatus = printerStatus;
	}

	public GlobalStatus getGlobalStatus() {
		return globalStatus;
	}

	public void setGlobalStatus(GlobalStatus globalStatus) {
		this.globalStatus = globalStatus;
	}

	/**
	 * Returns the boxed value. Using it directly in a condition unboxes it and throws
	 * NullPointerException while the field is still null.
	 */
	public Boolean isCommunicationOk() {
		return communicationOk;
	}

	public void setCommunicationOk(Boolean communicationOk) {
		this.communicationOk = communicationOk;
	}

	/**
	 * Null until set. No range is checked here, so the value is whatever the converter passed.
	 */
	public Integer getBatteryLevelPercentage() {
		return batteryLevelPercentage;
	}

	public void setBatteryLevelPercentage(Integer batteryLevelPercentage) {
		this.batteryLevelPercentage = batteryLevelPercentage;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getMerchantAccount() {
		return merchantAccount;
	}

	public void setMerchantAccount(String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}

	public TerminalApiConnectionTest getConnectionTest() {
		return connectionTest;
	}

	public void setConnectionTest(TerminalApiConnectionTest connectionTest) {
		this.connectionTest = connectionTest;
	}

	public ErrorCondition getErrorCondition() {
		return errorCondition;
	}

	public void setErrorCondition(ErrorCondition errorCondition) {
		this.errorCondition = errorCondition;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
