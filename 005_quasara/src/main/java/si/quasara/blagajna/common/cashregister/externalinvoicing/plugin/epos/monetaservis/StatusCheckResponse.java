package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
		"statusCheckResult",
		"returnStatus",
		"exceptionMsg"
})
@XmlRootElement(name = "StatusCheckResponse")
public class StatusCheckResponse {

	// Required, yet a reply missing this element is not rejected while reading. The field then
	// stays null, so check it before reading the result.
	@XmlElement(name = "StatusCheckResult", required = true)
	protected FunctionResult statusCheckResult;
	// Same element name and type as in the request. This holds the value the service sent back,
	// and it is null when the reply has no ReturnStatus.
	@XmlElement(name = "ReturnStatus")
	protected StatusObject returnStatus;
	// Null when the reply carries no message.
	@XmlElement(name = "ExceptionMsg")
	protected String exceptionMsg;

	/**
	 * Gets the value of the statusCheckResult property.
	 *
	 * @return
	 *     possible object is
	 *     {@link FunctionResult }
	 *
	 */
	public FunctionResult getStatusCheckResult() {
		return statusCheckResult;
	}

	/**
	 * Sets the value of the statusCheckResult property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link FunctionResult }
	 *
	 */
	public void setStatusCheckResult(FunctionResult value) {
		this.statusCheckResult = value;
	}

	/**
	 * Gets the value of the returnStatus property.
	 *
	 * @return
	 *     possible object is
	 *     {@link StatusObject }
	 *
	 */
	public StatusObject getReturnStatus() {
		return returnStatus;
	}

	/**
	 * Sets the value of the returnStatus property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link StatusObject }
	 *
	 */
	public void setReturnStatus(StatusObject value) {
		this.returnStatus = value;
	}

	/**
	 * Gets the value of the exceptionMsg property.
	 *
	 * @return
	 *     possible object is
	 *     {@link String }
	 *
	 */
	public String getExceptionMsg() {
		return exceptionMsg;
	}

	/**
	 * Sets the value of the exceptionMsg property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *
	 */
	public void setExceptionMsg(String value) {
		this.exceptionMsg = value;
	}

}
